#!/bin/sh
# Starts the stand-in for the app backend app-backend.example on 127.0.0.1:443 (nginx.conf says
# what it serves and keeps). Its key and certificate come from backend.p12 (self-signed,
# password "changeit"); truststore.p12 holds the certificate for the JVM.
# Usage: stubs/app-backend/start.sh [PREFIX]   (default /tmp/android-dm-app-backend)
# Port 443 needs root (or CAP_NET_BIND_SERVICE). Received: PREFIX/received.log.
# Stop: kill $(cat PREFIX/nginx.pid)
set -e
P=${1:-/tmp/android-dm-app-backend}
mkdir -p "$P/logs" "$P/tmp"
cp "$(dirname "$0")/nginx.conf" "$P/nginx.conf"
openssl pkcs12 -in "$(dirname "$0")/backend.p12" -passin pass:changeit -nodes -out "$P/backend.pem" 2>/dev/null
touch "$P/received.log"
exec nginx -p "$P/" -c nginx.conf -e logs/error.log
