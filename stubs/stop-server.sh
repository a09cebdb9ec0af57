#!/usr/bin/env bash
# Stops the e-book service stand-in started by stubs/start-server.sh.
cd "$(dirname "$0")"
if [ -f run/server.pid ]; then
  kill "$(cat run/server.pid)" 2>/dev/null || true
  rm -f run/server.pid
fi
