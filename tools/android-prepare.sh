#!/usr/bin/env bash
# Part of the Maven build (generate-sources): unpacks the AARs that Maven copied to target/aars,
# puts their classes into target/classes, and links the app's resources with theirs through
# Debian's aapt, which writes R for the app and for every package that reads its own R.
# Usage: android-prepare.sh <project dir> <target dir>
set -euo pipefail
base=$1
target=$2
aars=$target/aars
unpacked=$target/aar
classes=$target/classes
gen=$target/generated-sources/r
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$unpacked" "$classes" "$gen"

# Support library first; AndroidX and the rest after it, without their copies of android.support
# classes, so that support-compat keeps android.support.v4 and AndroidX wins androidx.*.
ordered=$( (ls "$aars" | grep -E '^(com\.android\.support|android\.arch)\.' ; ls "$aars" | grep -vE '^(com\.android\.support|android\.arch)\.') )

# unzip exits with 11 when an exclude pattern matched nothing: that is fine here
unjar() { unzip -qq -o "$@" 2>/dev/null || [ $? -eq 11 ]; }

res=()
packages=(com.garvanix.upisdk org.npci.upi.security.pinactivitycomponent walnut.upipay)
for file in $ordered; do
    name=${file%.aar}
    dir=$unpacked/$name
    if [ ! -d "$dir" ]; then
        unzip -q -o "$aars/$file" -d "$dir"
    fi
    case $name in
        androidx.test*) continue ;;   # test-only: surefire puts their classes.jar on the class path
    esac
    if [ -f "$dir/classes.jar" ]; then
        case $name in
            com.android.support.*|android.arch.*) unjar "$dir/classes.jar" -d "$classes" -x 'META-INF/*' ;;
            *) unjar "$dir/classes.jar" -d "$classes" -x 'META-INF/*' 'android/support/*' ;;
        esac
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    # androidx.core and androidx.coordinatorlayout repeat support-compat's and coordinatorlayout's
    # resources with other attribute formats: their R comes from --extra-packages only.
    case $name in
        androidx.core.core-*|androidx.coordinatorlayout.*) ;;
        *) if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res+=(-S "$dir/res"); fi ;;
    esac
    if [ -n "$package" ] && [ -f "$dir/classes.jar" ] \
        && [ "$(unzip -p "$dir/classes.jar" | LC_ALL=C grep -ac "${package//.//}/R\\$")" != 0 ]; then
        packages+=("$package")
    fi
done

assets=()
if [ -d "$base/src/main/assets" ]; then assets=(-A "$base/src/main/assets"); fi

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res[@]}" "${assets[@]}" \
    -I "$framework" \
    -J "$gen" \
    -F "$target/resources.ap_" \
    --extra-packages "$extra"

# The SDK's R: src/main/java holds a copy of com.garvanix.upisdk.R from another build, which the
# build leaves out by its path. The one aapt writes would match the same exclude, so it is
# compiled here, into target/classes, and the build finds it on the class path.
sdk=$target/generated-sources/r-sdk/com/garvanix/upisdk
mkdir -p "$sdk"
mv -f "$gen/com/garvanix/upisdk/R.java" "$sdk/R.java"
javac -d "$classes" --release 17 -nowarn -encoding UTF-8 "$sdk/R.java"
