#!/usr/bin/env bash
# Unpacks the AAR libraries next to the compiled classes and makes R.java and the resource
# package with Debian's aapt (see README). Run by Maven in generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
aars=$target/aar
exploded=$target/aar-exploded
mkdir -p "$target/classes" "$target/generated-sources/r" "$exploded"

res_args=()
packages=()
for aar in "$aars"/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$exploded/$name
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
    done
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$package" ] && packages+=("$package")
done

# AARs that only the tests use (Robolectric's androidx.test parts) go next to the test classes.
mkdir -p "$target/test-classes"
for aar in "$aars"-test/*.aar; do
    [ -f "$aars/$(basename "$aar")" ] && continue
    unzip -qo -p "$aar" classes.jar > "$target/test-aar.jar" && unzip -qo "$target/test-aar.jar" -d "$target/test-classes"
done

aapt package -f -m --auto-add-overlay \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
