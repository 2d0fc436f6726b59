#!/bin/sh
# Starts and stops a 389 Directory Server instance loaded with the sample users
# and groups: the stand-in for IBM Tivoli Directory Server's persistent search
# (change notification, method javax.naming.event). Everything lives in DIR;
# the server listens on 127.0.0.1 only, no systemd: LDAP on PORT, LDAPS on PORT + 1
# with a certificate for localhost, signed by DIR/prefix/etc/dirsrv/slapd-sample/ca.crt.
#   sample/389ds.sh start DIR PORT   (creates the instance on the first start; prints the PID)
#   sample/389ds.sh stop DIR
# Root DN: cn=Directory Manager, password "secret123".
set -e
here=$(cd "$(dirname "$0")" && pwd)
. "$here/server.sh"
cmd=$1 dir=$2 port=$3
name=sample

if [ "$cmd" = stop ]; then
    stop_server "$dir" ns-slapd
    exit 0
fi
[ "$cmd" = start ] && [ -n "$dir" ] && [ -n "$port" ] || { echo "usage: $0 start DIR PORT | stop DIR" >&2; exit 2; }

mkdir -p "$dir"
p=$(cd "$dir" && pwd)/prefix
config=$p/etc/dirsrv/slapd-$name
if [ ! -d "$config" ]; then
    # lib389 reads its paths from $PREFIX/share/dirsrv/inf/defaults.inf: move the instance's under $p
    mkdir -p "$p/share/dirsrv/inf" "$p/etc/dirsrv"
    arch_lib=$(sed -n 's/^lib_dir = //p' /usr/share/dirsrv/inf/defaults.inf)
    sed -e 's/^with_systemd = .*/with_systemd = 0/' \
        -e "s# = /etc# = $p/etc#; s# = /run# = $p/run#; s# = /var# = $p/var#; s# = /dev/shm# = $p/shm#" \
        -e "s#^inst_dir = $arch_lib#inst_dir = $p/lib#" \
        /usr/share/dirsrv/inf/defaults.inf > "$p/share/dirsrv/inf/defaults.inf"
    cp -r /etc/dirsrv/config /etc/dirsrv/schema "$p/etc/dirsrv/"
    mkdir -p "$p/run/dirsrv" "$p/run/lock/dirsrv" "$p/var/log/dirsrv" "$p/var/lib/dirsrv" "$p/shm" "$p/lib"
    chown -R dirsrv:dirsrv "$p"
    chmod o+x "$dir" "$p"
    cat > "$dir/instance.inf" <<INF
[general]
full_machine_name = localhost
systemd = False
selinux = False
start = False

[slapd]
instance_name = $name
port = $port
secure_port = $(( port + 1 ))
root_password = secret123
self_sign_cert = True

[backend-userroot]
suffix = dc=example,dc=com
create_suffix_entry = True
INF
    # the temporary server dscreate starts listens on every interface: keep it off the network
    PREFIX=$p unshare -n sh -c "ip link set lo up; dscreate from-file '$dir/instance.inf'" >"$dir/dscreate.log" 2>&1 \
        || { cat "$dir/dscreate.log" >&2; exit 1; }
    sed -i "s/^nsslapd-port: .*/nsslapd-listenhost: 127.0.0.1\nnsslapd-securelistenhost: 127.0.0.1\n&/" "$config/dse.ldif"
    fresh=1
fi
sed -i "s/^nsslapd-port: .*/nsslapd-port: $port/; s/^nsslapd-securePort: .*/nsslapd-securePort: $(( port + 1 ))/" "$config/dse.ldif"
/usr/sbin/ns-slapd -D "$config" -i "$p/run/dirsrv/slapd-$name.pid" -d 266354688 >"$dir/ns-slapd.log" 2>&1 &
await_server "$dir" ns-slapd "ldap://127.0.0.1:$port/"
if [ -n "$fresh" ]; then
    # the users and groups of names of the sample (not the base entry, nor the posix groups)
    awk -v RS= -v ORS='\n\n' '!/dn: dc=example,dc=com\n/ && !/posixgroups/' "$here/example.ldif" > "$dir/sample.ldif"
    ldapmodify -x -H "ldap://127.0.0.1:$port/" -D "cn=Directory Manager" -w secret123 >/dev/null <<LDIF
dn: dc=example,dc=com
changetype: modify
add: aci
aci: (targetattr != "userPassword")(version 3.0; acl "Anonymous read"; allow (read, search, compare) userdn = "ldap:///anyone";)
LDIF
    ldapadd -x -H "ldap://127.0.0.1:$port/" -D "cn=Directory Manager" -w secret123 -f "$dir/sample.ldif" >/dev/null
fi
cat "$dir/ns-slapd.pid"
