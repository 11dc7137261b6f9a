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
        # Copied once per build dir, so a second build doesn't rewrite classes that a test run is loading.
        if [ ! -f "$2/.$(basename "$d")" ]; then
            mkdir -p "$2" && cp -r "$d/classes/." "$2/" && touch "$2/.$(basename "$d")"
        fi
    done
}
unpack $t/aars $t/classes
[ -d $t/test-aars ] && unpack $t/test-aars $t/test-classes
res=()
for d in $t/aars/*/res; do
    if [ -n "$(ls -A "$d")" ]; then res+=(-S "$d"); fi
done
mkdir -p $t/aapt/r
aapt package -f -m --auto-add-overlay \
    --extra-packages android.support.v7.appcompat:android.support.design:android.support.v7.recyclerview:android.support.transition:com.mixpanel.android \
    -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" -A src/main/assets \
    -J $t/aapt/r -F $t/aapt/resources.ap_
# Only changed outputs replace the old ones, so an unchanged build recompiles nothing.
cmp -s $t/aapt/resources.ap_ $t/resources.ap_ || cp $t/aapt/resources.ap_ $t/resources.ap_
(cd $t/aapt/r && find . -name R.java) | while read -r f; do
    mkdir -p "$(dirname "$t/generated-sources/r/$f")"
    cmp -s "$t/aapt/r/$f" "$t/generated-sources/r/$f" || cp "$t/aapt/r/$f" "$t/generated-sources/r/$f"
done
