#!/usr/bin/env bash
# Sample audio server for the app's sample playlist: a static file server
# (python3's http.server) on the loopback address 127.0.0.1, port 8548,
# serving stubs/sample-audio.
# Usage: serve.sh              -> run the server in the foreground
#        serve.sh CMD [ARGS..] -> start server, run CMD, stop server, exit with CMD's code
set -euo pipefail
DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)/sample-audio"
PORT=8548
if [ "$#" -eq 0 ]; then
  exec python3 -m http.server "$PORT" --bind 127.0.0.1 --directory "$DIR"
fi
python3 -m http.server "$PORT" --bind 127.0.0.1 --directory "$DIR" >/dev/null 2>&1 &
SERVER_PID=$!
trap 'kill "$SERVER_PID" 2>/dev/null || true; wait "$SERVER_PID" 2>/dev/null || true' EXIT
for i in $(seq 1 100); do  # wait up to ~10 s for the port to answer
  (exec 3<>/dev/tcp/127.0.0.1/"$PORT") 2>/dev/null && break
  if [ "$i" -eq 100 ] || ! kill -0 "$SERVER_PID" 2>/dev/null; then
    echo "serve.sh: server did not come up on port $PORT" >&2; exit 1
  fi
  sleep 0.1
done
rc=0; "$@" || rc=$?
exit "$rc"
