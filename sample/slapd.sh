#!/bin/sh
# Starts and stops the sample directory: OpenLDAP's slapd on 127.0.0.1, with
# its config and data in a folder of its own, loaded with example.ldif.
#   sample/slapd.sh start DIR PORT [LDAPS_PORT]   (prints the PID, kept in DIR/slapd.pid)
#   sample/slapd.sh stop DIR
# With LDAPS_PORT it also serves ldaps, with a self-signed certificate for
# 127.0.0.1 made in DIR/cert.pem. It carries the syncprov overlay (change
# notification, method sync.prov) and the monitor backend (cn=Monitor).
# The root DN is cn=admin,dc=example,dc=com with the password "secret".
set -e
here=$(cd "$(dirname "$0")" && pwd)
. "$here/server.sh"
cmd=$1 dir=$2 port=$3 sslport=$4

if [ "$cmd" = stop ]; then
    stop_server "$dir" slapd
    exit 0
fi
[ "$cmd" = start ] && [ -n "$dir" ] && [ -n "$port" ] || { echo "usage: $0 start DIR PORT [LDAPS_PORT] | stop DIR" >&2; exit 2; }

mkdir -p "$dir/data"
dir=$(cd "$dir" && pwd)
urls="ldap://127.0.0.1:$port/"
tls=""
if [ -n "$sslport" ]; then
    openssl req -x509 -newkey rsa:2048 -nodes -days 2 -subj "/CN=127.0.0.1" \
        -addext "subjectAltName=IP:127.0.0.1,DNS:localhost" \
        -keyout "$dir/key.pem" -out "$dir/cert.pem" 2>/dev/null
    urls="$urls ldaps://127.0.0.1:$sslport/"
    tls="TLSCertificateFile $dir/cert.pem
TLSCertificateKeyFile $dir/key.pem"
fi
cat > "$dir/slapd.conf" <<CONF
include /etc/ldap/schema/core.schema
include /etc/ldap/schema/cosine.schema
include /etc/ldap/schema/inetorgperson.schema
include /etc/ldap/schema/nis.schema
modulepath /usr/lib/ldap
moduleload back_mdb
moduleload back_monitor
moduleload syncprov
pidfile $dir/slapd.run.pid
$tls
access to * by * read

database mdb
suffix "dc=example,dc=com"
rootdn "cn=admin,dc=example,dc=com"
rootpw secret
directory $dir/data
index objectClass eq
index entryCSN,entryUUID eq
overlay syncprov
syncprov-checkpoint 100 10

database monitor
CONF
/usr/sbin/slapd -d 0 -f "$dir/slapd.conf" -h "$urls" >"$dir/slapd.log" 2>&1 &
await_server "$dir" slapd "ldap://127.0.0.1:$port/"
ldapadd -x -H "ldap://127.0.0.1:$port/" -D cn=admin,dc=example,dc=com -w secret -f "$here/example.ldif" >/dev/null
cat "$dir/slapd.pid"
