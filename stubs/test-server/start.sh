#!/bin/sh
# Starts the stand-in for the download pool's test web server (nginx.conf says what it serves).
# Usage: stubs/test-server/start.sh [PREFIX]   (default /tmp/android-dm-test-server)
# Port 80 needs root (or CAP_NET_BIND_SERVICE). Stop: kill $(cat PREFIX/nginx.pid)
set -e
P=${1:-/tmp/android-dm-test-server}
mkdir -p "$P/logs" "$P/tmp" "$P/www/android-dm" "$P/www/media/wallpaper/gif"
cp "$(dirname "$0")/nginx.conf" "$P/nginx.conf"
D=$P/www/android-dm
head -c 1 /dev/zero > "$D/1-b-test-file.bin"
head -c 1024 /dev/zero > "$D/1-kb-test-file.bin"
head -c 1048576 /dev/zero > "$D/1-mb-test-file.bin"
head -c 10485760 /dev/zero > "$D/10-mb-test-file.bin"
rm -f "$D/2-gb-test-file.bin"; truncate -s 2147483649 "$D/2-gb-test-file.bin"
echo 'user:{PLAIN}secret' > "$P/htpasswd"
# a 1x1 GIF
printf 'GIF89a\1\0\1\0\200\0\0\0\0\0\377\377\377!\371\4\1\0\0\0\0,\0\0\0\0\1\0\1\0\0\2\2D\1\0;' > "$P/www/media/wallpaper/gif/android_logo.gif"
chmod -R a+rX "$P"
exec nginx -p "$P/" -c nginx.conf -e logs/error.log
