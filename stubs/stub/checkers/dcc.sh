#!/bin/sh
# Stand-in for DCC (dccproc), called by the statistics server as dcc.sh <mail file> <report file>.
# It keeps three checksums of each mail body it is given (the body; its letters; its words) in
# checker-data/dcc.sums of the working directory, and reports for each how often it has seen it,
# "many" from the second time on, as DCC's metrics header does.
data=checker-data
mkdir -p "$data"
body=$(sed '1,/^$/d' "$1")
checksum() { printf '%s' "$1" | sha1sum | cut -c1-40; }
b=$(checksum "$body")
f1=$(checksum "$(printf '%s' "$body" | tr 'A-Z' 'a-z' | tr -cd 'a-z')")
f2=$(checksum "$(printf '%s' "$body" | tr 'A-Z' 'a-z' | tr -cs 'a-z' '\n' | sort -u)")
metric() {
	n=$(( $(grep -c "^$1 $2$" "$data/dcc.sums" 2>/dev/null) + 1 ))
	echo "$1 $2" >> "$data/dcc.sums"
	if [ "$n" -ge 2 ]; then echo many; else echo "$n"; fi
}
echo "X-DCC-StandIn-Metrics: localhost; Body=$(metric body "$b") Fuz1=$(metric fuz1 "$f1") Fuz2=$(metric fuz2 "$f2")" > "$2"
