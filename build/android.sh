#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/ and compiles the app's resources with Debian's aapt
# (R.java for the app and the support packages, and the resource apk that Robolectric loads).
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
unpack() { # aar dir, classes dir
    for aar in "$1"/*.aar; do
        d="${aar%.aar}"
        if [ ! -d "$d" ] || [ "$aar" -nt "$d" ]; then
            rm -rf "$d" && mkdir -p "$d/classes" && (cd "$d" && jar xf "$OLDPWD/$aar")
            [ -f "$d/classes.jar" ] && (cd "$d/classes" && jar xf ../classes.jar && rm -rf META-INF)
        fi
        mkdir -p "$2" && cp -r "$d/classes/." "$2/"
    done
}
unpack $t/aars $t/classes
[ -d $t/test-aars ] && unpack $t/test-aars $t/test-classes
res=()
for d in $t/aars/*/res; do
    if [ -n "$(ls -A "$d")" ]; then res+=(-S "$d"); fi
done
mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay \
    --extra-packages android.support.v7.appcompat:android.support.design:android.support.v7.recyclerview:android.support.transition:com.mixpanel.android \
    -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" -A src/main/assets \
    -J $t/generated-sources/r -F $t/resources.ap_
