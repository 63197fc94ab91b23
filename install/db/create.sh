#!/usr/bin/env bash
# Creates the databases the server opens on the PostgreSQL of this machine (127.0.0.1:5432, trust auth), where
# missing: "translation" (the JPA unit; its tables come from the entities) and the place databases of
# readfrommiddb/readfrommildb (their tables from install/db/<name>.sql).
set -euo pipefail
cd "$(dirname "$0")"
for db in translation MiDPOI MiLPOI; do
  if ! psql -h 127.0.0.1 -U postgres -tAc "SELECT 1 FROM pg_database WHERE datname='$db'" | grep -q 1; then
    psql -h 127.0.0.1 -U postgres -qc "CREATE DATABASE \"$db\""
    if [ -f "$db.sql" ]; then
      psql -h 127.0.0.1 -U postgres -d "$db" -q -f "$db.sql"
    fi
  fi
done
