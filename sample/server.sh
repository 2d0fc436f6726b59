# Shared by the sample directory scripts, which source it.

# stop_server DIR NAME: stops the server whose PID is in DIR/NAME.pid and waits for its end.
stop_server() {
    if [ -f "$1/$2.pid" ]; then
        pid=$(cat "$1/$2.pid")
        kill "$pid" 2>/dev/null || true
        while kill -0 "$pid" 2>/dev/null; do sleep 0.1; done
        rm -f "$1/$2.pid"
    fi
}

# await_server DIR NAME URL: waits up to 30 s for the server just started in the
# background ($!, written to DIR/NAME.pid) to answer at URL; shows DIR/NAME.log if it does not.
await_server() {
    echo $! > "$1/$2.pid"
    i=0
    until ldapsearch -x -H "$3" -b "" -s base >/dev/null 2>&1; do
        i=$((i + 1))
        if [ $i -gt 300 ] || ! kill -0 "$(cat "$1/$2.pid")" 2>/dev/null; then
            cat "$1/$2.log" >&2
            exit 1
        fi
        sleep 0.1
    done
}
