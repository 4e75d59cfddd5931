#!/bin/sh
# Stands in for the tool's launcher: notes each start, its build and its arguments.
echo "$(date -u +%FT%TZ) demo-tool $(cat "$(dirname "$0")/../build.txt") $*" >> "${TBE_DEMO_LOG:-$HOME/tbe-demo-launches.log}"
