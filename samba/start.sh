#!/bin/sh
# Starts the NAS's Samba (area: nas) from smb.conf beside this script:
#   samba/start.sh DIR ADDRESS [smbd options]    e.g. samba/start.sh /tmp/nas-samba 127.0.8.1 -D
# DIR gets a fresh copy of share/ and the server's state; ADDRESS is the loopback address it
# listens on (port 445). The Samba account "nas" (password in PASSWORD) is mapped to the user
# that runs this script. The last step becomes smbd itself (-D to run it as a daemon,
# --foreground to keep it in front).
set -eu
here=$(cd "$(dirname "$0")" && pwd)
dir=$1
address=$2
shift 2
PASSWORD=${NAS_SAMBA_PASSWORD:-nas-secret}
rm -rf "$dir"
mkdir -p "$dir/private" "$dir/lock" "$dir/state" "$dir/cache" "$dir/pid" "$dir/ncalrpc"
cp -r "$here/share" "$dir/share"
chmod -R a+rwX "$dir/share"
sed -e "s#@DIR@#$dir#g" -e "s#@ADDRESS@#$address#g" "$here/smb.conf" > "$dir/smb.conf"
echo "$(id -un) = nas" > "$dir/users.map"
printf '%s\n%s\n' "$PASSWORD" "$PASSWORD" | pdbedit --configfile="$dir/smb.conf" -a -u "$(id -un)" -t >/dev/null 2>&1
exec smbd --configfile="$dir/smb.conf" "$@"
