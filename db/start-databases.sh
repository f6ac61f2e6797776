#!/bin/bash
# Starts the local MariaDB server the plug-ins read (127.0.0.1:3306), creates the user
# discoveryspace/discoveryspace and, for each file src/main/db/NAME.sql, the
# database NAME loaded from that file. Rerunning it re-creates the databases from the files.
# Run as root (installs mariadb-server from Debian when it is missing; no systemd needed).
set -euo pipefail
cd "$(dirname "$0")/.."

DATADIR=${DS_DB_DATADIR:-/var/lib/mysql}
SOCKET=/run/mysqld/mysqld.sock
DB_USER=discoveryspace
DB_PASSWORD=discoveryspace

if ! command -v mariadbd >/dev/null && ! command -v mysqld >/dev/null && [ ! -x /usr/sbin/mariadbd ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi

client() { mariadb --protocol=socket -S "$SOCKET" -uroot "$@"; }

if ! client -e 'SELECT 1' >/dev/null 2>&1; then
  mkdir -p /run/mysqld "$DATADIR"
  chown mysql:mysql /run/mysqld "$DATADIR"
  if [ ! -d "$DATADIR/mysql" ]; then
    mariadb-install-db --user=mysql --datadir="$DATADIR" --auth-root-authentication-method=socket >/dev/null
  fi
  setsid mysqld_safe --user=mysql --datadir="$DATADIR" --socket="$SOCKET" \
    --bind-address=127.0.0.1 --port=3306 </dev/null >/dev/null 2>&1 &
  for i in $(seq 1 60); do
    client -e 'SELECT 1' >/dev/null 2>&1 && break
    [ "$i" = 60 ] && { echo "MariaDB did not start" >&2; exit 1; }
    sleep 1
  done
fi

client <<EOF
CREATE USER IF NOT EXISTS '$DB_USER'@'localhost' IDENTIFIED BY '$DB_PASSWORD';
CREATE USER IF NOT EXISTS '$DB_USER'@'127.0.0.1' IDENTIFIED BY '$DB_PASSWORD';
EOF

for f in src/main/db/*.sql; do
  [ -e "$f" ] || continue
  name=$(basename "$f" .sql)
  client <<EOF
DROP DATABASE IF EXISTS \`$name\`;
CREATE DATABASE \`$name\` CHARACTER SET utf8mb4;
GRANT ALL PRIVILEGES ON \`$name\`.* TO '$DB_USER'@'localhost';
GRANT ALL PRIVILEGES ON \`$name\`.* TO '$DB_USER'@'127.0.0.1';
EOF
  client "$name" < "$f"
  echo "database $name loaded from $f"
done
