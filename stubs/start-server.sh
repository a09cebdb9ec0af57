#!/usr/bin/env bash
# Starts the e-book service stand-in (stubs/server/StubServer.java) on 127.0.0.1 ports 80 and
# 443. The https certificate is made here with keytool, and the app's JVM trusts it through
# stubs/run/truststore.jks. Ports can be changed with STUB_HTTP_PORT and STUB_HTTPS_PORT.
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p run
http_port=${STUB_HTTP_PORT:-80}
https_port=${STUB_HTTPS_PORT:-443}
if [ ! -f run/truststore.jks ]; then
  rm -f run/server.p12 run/server.crt
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=mobile.campus.example" \
    -ext "SAN=dns:mobile.campus.example,dns:mobile-service.example,dns:ebook-mobile.example,dns:mobile.example,dns:mobile-api.example,dns:books.example" -keystore run/server.p12 -storetype PKCS12 -storepass changeit >/dev/null 2>&1
  keytool -exportcert -alias stub -keystore run/server.p12 -storepass changeit -file run/server.crt >/dev/null 2>&1
  keytool -importcert -noprompt -alias stub -file run/server.crt -keystore run/truststore.jks -storetype JKS -storepass changeit >/dev/null 2>&1
fi
if [ -f run/server.pid ] && kill -0 "$(cat run/server.pid)" 2>/dev/null; then
  echo "stub server already running (pid $(cat run/server.pid))"
  exit 0
fi
nohup java -Dstub.home=server server/StubServer.java "$http_port" "$https_port" run/server.p12 changeit > run/server.log 2>&1 &
echo $! > run/server.pid
for _ in $(seq 1 60); do
  if grep -q "stub server on" run/server.log; then
    cat run/server.log
    exit 0
  fi
  kill -0 "$(cat run/server.pid)" 2>/dev/null || break
  sleep 0.5
done
echo "stub server did not start:" >&2
cat run/server.log >&2
exit 1
