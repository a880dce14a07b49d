#!/bin/sh
# Run (through sudo) by the product when it is started as root: sh initES.sh <es home> <es data>.
# Prepares the bundle for its node: the data folder, and the marker bin/initialized that a later
# start as another user looks for.
home="$1"
data="$2"
mkdir -p "$data" "$home/logs" "$home/temp" || exit 1
touch "$home/bin/initialized"
echo "Elasticsearch initialized in $home"
