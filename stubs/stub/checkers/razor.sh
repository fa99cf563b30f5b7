#!/bin/sh
# Stand-in for razor-check, called by the statistics server as razor.sh <mail file> <report file>.
# It keeps the signatures of each mail body it is given (engine 4: the body; engine 8: its
# letters) in checker-data/razor.sigs of the working directory; a signature seen before "Is spam".
data=checker-data
mkdir -p "$data"
body=$(sed '1,/^$/d' "$1")
for engine in 4 8; do
	if [ "$engine" = 4 ]; then text="$body"; else text=$(printf '%s' "$body" | tr 'A-Z' 'a-z' | tr -cd 'a-z'); fi
	sig=$(printf '%s' "$text" | sha1sum | cut -c1-40)
	if grep -q "^$engine $sig$" "$data/razor.sigs" 2>/dev/null; then verdict="Is spam"; else verdict="Not spam"; fi
	echo "$engine $sig" >> "$data/razor.sigs"
	echo "mail 1.0 e=$engine sig=$sig $verdict"
done > "$2"
