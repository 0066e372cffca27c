#!/usr/bin/env bash
# Android build step of the Maven build (run from pom.xml in `initialize`), for a machine without an
# Android SDK: unpacks the library AARs that maven-dependency-plugin copied, puts their classes on the
# class paths (test-only ones on the test class path), and makes R and the resource package with aapt.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")" && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/aar" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

unpack() { # aar folder-for-classes
    DIR="$target/aar/$(basename "$1" .aar)"
    [ -d "$DIR" ] && return  # unpacked by an earlier build into this target/
    unzip -q -o "$1" -d "$DIR"
    # aapt v1 refuses a few forms that the libraries write for aapt2
    if [ -d "$DIR/res" ]; then
        find "$DIR/res" -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#(<attr name="android:[^"]+")\s+format="[^"]*"#\1#g' \
            -e 's#<attr format="[^"]*" (name="android:)#<attr \1#g' {} +
        find "$DIR/res" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    fi
    for jar in "$DIR/classes.jar" "$DIR"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
    done
    return 0
}

res=() packages=()
for aar in "$target"/aars/*.aar; do
    unpack "$aar" "$target/classes"
    [ -d "$DIR/res" ] && res+=(-S "$DIR/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$DIR/AndroidManifest.xml" | head -n 1)")
done
for aar in "$target"/aars-all/*.aar; do
    [ -f "$target/aars/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors --min-sdk-version 21 --target-sdk-version 30 \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" -I "$framework" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$extra"
