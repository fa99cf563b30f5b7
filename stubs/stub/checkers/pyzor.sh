#!/bin/sh
# Stand-in for "pyzor check", called by the statistics server as pyzor.sh <mail file> <report file>.
# It keeps the digest of each mail body it is given in checker-data/pyzor.digests of the working
# directory; a body seen before is listed (exit 0, as pyzor does for a listed digest), a new one
# is not (exit 1).
data=checker-data
mkdir -p "$data"
digest=$(sed '1,/^$/d' "$1" | tr -s ' \t\r\n' ' ' | sha1sum | cut -c1-40)
count=$(cat "$data/pyzor.digests" 2>/dev/null | grep -c "^$digest$")
echo "$digest" >> "$data/pyzor.digests"
echo "localhost:24441	(200, 'OK')	$count	0" > "$2"
[ "$count" -gt 0 ]
