#!/usr/bin/env bash
# The start: runs MainActivity under Robolectric with the host stand-ins and plays a steps file.
# Usage: bash stubs/start.sh STEPS_FILE
set -e
steps=$(realpath "$1")
cd "$(dirname "$0")/.."
mvn -q test -Dtest=PageHost -Dsurefire.failIfNoSpecifiedTests=false -Dsteps="$steps"
