#!/bin/sh
# Starts and stops a Samba Active Directory domain controller (EXAMPLE.COM)
# loaded with the sample users and groups: the stand-in for Active Directory
# (change notification, method active.directory). Everything lives in DIR; it
# serves LDAP on 127.0.0.1:389 only (the port is fixed: 389, 636, 3268 and 3269
# must be free), runs as root, no systemd.
#   sample/samba-ad.sh start DIR   (provisions the domain on the first start; prints the PID)
#   sample/samba-ad.sh stop DIR
# Administrator@example.com has the password "Sample-Passw0rd1".
set -e
here=$(cd "$(dirname "$0")" && pwd)
. "$here/server.sh"
cmd=$1 dir=$2
password=Sample-Passw0rd1

if [ "$cmd" = stop ]; then
    stop_server "$dir" samba
    exit 0
fi
[ "$cmd" = start ] && [ -n "$dir" ] || { echo "usage: $0 start DIR | stop DIR" >&2; exit 2; }

mkdir -p "$dir"
dir=$(cd "$dir" && pwd)
if [ ! -d "$dir/private" ]; then
    : > "$dir/empty.conf"
    samba-tool domain provision -s "$dir/empty.conf" --targetdir="$dir" --realm=EXAMPLE.COM --domain=EXAMPLE \
        --server-role=dc --dns-backend=NONE --use-rfc2307 --host-name=dc1 --adminpass="$password" \
        >"$dir/provision.log" 2>&1 || { cat "$dir/provision.log" >&2; exit 1; }
    mkdir -p "$dir/run"
    # provision ignores --option: write the configuration in full
    cat > "$dir/etc/smb.conf" <<CONF
[global]
    netbios name = DC1
    workgroup = EXAMPLE
    realm = EXAMPLE.COM
    server role = active directory domain controller
    private dir = $dir/private
    lock directory = $dir
    state directory = $dir/state
    cache directory = $dir/cache
    binddns dir = $dir/bind-dns
    pid directory = $dir/run
    ncalrpc dir = $dir/run/ncalrpc
    winbindd socket directory = $dir/run/winbindd
    ntp signd socket directory = $dir/run/ntp_signd
    log file = $dir/log.samba
    interfaces = lo
    bind interfaces only = yes
    server services = ldap
    ldap server require strong auth = no
    tls enabled = no
    idmap_ldb:use rfc2307 = yes

[sysvol]
    path = $dir/state/sysvol
    read only = no

[netlogon]
    path = $dir/state/sysvol/example.com/scripts
    read only = no
CONF
    fresh=1
fi
samba -F --debug-stdout -d 1 -s "$dir/etc/smb.conf" </dev/null >"$dir/samba.log" 2>&1 &
await_server "$dir" samba ldap://127.0.0.1:389/
if [ -n "$fresh" ]; then
    ldapmodify -x -H ldap://127.0.0.1:389/ -D Administrator@example.com -w "$password" >/dev/null <<LDIF
dn: CN=Alice Archer,CN=Users,DC=example,DC=com
changetype: add
objectClass: user
sAMAccountName: alice
displayName: Alice A.
mail: alice@example.com
description: Team lead

dn: CN=Bob Baker,CN=Users,DC=example,DC=com
changetype: add
objectClass: user
sAMAccountName: bob
mail: bob@example.com

dn: CN=Carol Cooper,CN=Users,DC=example,DC=com
changetype: add
objectClass: user
sAMAccountName: carol

dn: CN=Dave Dunn,CN=Users,DC=example,DC=com
changetype: add
objectClass: user
sAMAccountName: dave

dn: CN=developers,CN=Users,DC=example,DC=com
changetype: add
objectClass: group
sAMAccountName: developers
member: CN=Alice Archer,CN=Users,DC=example,DC=com
member: CN=Bob Baker,CN=Users,DC=example,DC=com

dn: CN=engineering,CN=Users,DC=example,DC=com
changetype: add
objectClass: group
sAMAccountName: engineering
member: CN=developers,CN=Users,DC=example,DC=com
member: CN=Carol Cooper,CN=Users,DC=example,DC=com

dn: CN=managers,CN=Users,DC=example,DC=com
changetype: add
objectClass: group
sAMAccountName: managers
member: CN=Dave Dunn,CN=Users,DC=example,DC=com
LDIF
fi
cat "$dir/samba.pid"
