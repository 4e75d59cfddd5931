#!/bin/sh
# Stands in for the tool's launcher: notes each start and its arguments.
echo "$(date -u +%FT%TZ) demo-ide $*" >> "${TBE_DEMO_LOG:-$HOME/tbe-demo-launches.log}"
