#!/usr/bin/env bash
# Stand-in for the DranoDor server: starts a fresh PostgreSQL cluster from Debian's packages,
# with scram-sha-256 password authentication, on 127.0.0.1 and ::1, port 15432, and the
# superuser dranoadmin (password Dranodor@123). Does nothing when the server is already up.
set -eu
port=15432
base=/var/tmp/dranodor-server
bindir=$(ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -n 1)
if [ ! -x "$bindir/initdb" ]; then
  apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
  bindir=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)
fi
if "$bindir/pg_isready" -q -h 127.0.0.1 -p "$port"; then
  exit 0
fi
rm -rf "$base"
mkdir -p "$base"
echo 'Dranodor@123' > "$base/pwfile"
chown -R postgres:postgres "$base"
runuser -u postgres -- "$bindir/initdb" -D "$base/data" -U dranoadmin --pwfile="$base/pwfile" \
  --auth=scram-sha-256 >"$base/initdb.log"
rm "$base/pwfile"
runuser -u postgres -- "$bindir/pg_ctl" -D "$base/data" -l "$base/server.log" -w \
  -o "-p $port -k $base -c listen_addresses=127.0.0.1,::1" start
