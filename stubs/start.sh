#!/bin/bash
# The start command: serves the stand-in content (stubs/serve.sh) in the background, runs the app
# under Robolectric through the runner StartApp (src/test/java/com/obvelia/bible), then stops it.
# Usage: bash stubs/start.sh [--trs KEY] [--share TEXT | --link URI]
#   --trs KEY     start as after an earlier session in which the translation KEY was chosen
#   --share TEXT  send TEXT (text/plain) to the app as a share; --link URI opens the link
# Prints each screen reached and its texts; the PNGs go to target/screens/.
cd "$(dirname "$0")/.." || exit 1
PORT="${PORT:-8765}"
bash stubs/serve.sh "$PORT" >/dev/null 2>&1 &
SERVER=$!
trap 'kill $SERVER' EXIT
props=()
while [ $# -gt 1 ]; do
  case "$1" in
    --trs) props+=("-Dstart.trs=$2") ;;
    --share) props+=("-Dstart.share=$2") ;;
    --link) props+=("-Dstart.link=$2") ;;
    *) echo "unknown option $1" >&2; exit 2 ;;
  esac
  shift 2
done
CONTENT_HOST="http://127.0.0.1:$PORT/" mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false "${props[@]}"
