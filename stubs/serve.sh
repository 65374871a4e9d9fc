#!/bin/sh
# Stand-in for the content hosts (the real ones can't be had): serves the sample content tree
# stubs/content/ (index.json and two translations) over HTTP with Python's static file server.
# Point the app at it with the content.host setting, e.g. CONTENT_HOST=http://127.0.0.1:8765/
# in the environment of the app or the tests (or -Dcontent.host=...).
# Usage: stubs/serve.sh [port]
cd "$(dirname "$0")/content" || exit 1
PORT="${1:-8765}"
echo "CONTENT_HOST=http://127.0.0.1:$PORT/"
exec python3 -m http.server "$PORT" --bind 127.0.0.1
