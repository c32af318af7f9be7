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
# classes, so that support-compat keeps android.support.v4 and AndroidX wins androidx.*; the Custom
# Tabs interfaces androidx.browser keeps in android.support.customtabs (support 28 has none) stay.
ordered=$( (ls "$aars" | grep -E '^(com\.android\.support|android\.arch)\.' ; ls "$aars" | grep -vE '^(com\.android\.support|android\.arch)\.') )

# unzip exits with 11 when an exclude pattern matched nothing: that is fine here
unjar() { unzip -qq -o "$@" 2>/dev/null || [ $? -eq 11 ]; }

res=()
newdirs=()
olddirs=()
xpackages=()
packages=(com.garvanix.upisdk org.npci.upi.security.pinactivitycomponent walnut.upipay)
# the other versions' per-module R imports (com.evdevio.walnut.app.pfm.R, ...): the same R for each
packages+=(com.evdevio.walnut com.evdevio.walnut.app.pfm com.evdevio.walnut.app.groups com.evdevio.walnut.app.w369
    com.evdevio.walnut.app.upswingfdui com.evdevio.walnut.app.personalloan com.evdevio.walnut.app.standalone
    com.evdevio.walnut.app.prioritysms com.evdevio.walnut.app.utility com.evdevio.walnut.app.summary
    com.evdevio.walnut.app.customviews com.evdevio.walnut.app.components one.upswing.sdk
    com.evdevio.walnut.app.resourcefactory com.evdevio.walnut.app.loc)
staged=$target/res-libs   # copies of the libraries' res/, rewritten for aapt1 (see fix-res below)
rm -rf "$staged"
mkdir -p "$staged" "$classes/META-INF"
for file in $ordered; do
    name=${file%.aar}
    dir=$unpacked/$name
    if [ ! -d "$dir" ]; then
        unzip -q -o "$aars/$file" -d "$dir"
    fi
    case $name in
        androidx.test*) continue ;;   # test-only: surefire puts their classes.jar on the class path
    esac
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] || continue
        case $name in
            com.android.support.*|android.arch.*) unjar "$jar" -d "$classes" -x 'META-INF/*' ;;
            *) unjar "$jar" -d "$classes" -x 'META-INF/*' 'android/support/*'
               unjar "$jar" -d "$classes" 'android/support/customtabs/*' ;;
        esac
        # Kotlin finds a library's top-level functions (viewModels, setContent, ...) through its
        # META-INF/*.kotlin_module; several AARs use the same file name, so each gets its AAR's name.
        for module in $(unzip -Z1 "$jar" 'META-INF/*.kotlin_module' 2>/dev/null || true); do
            unzip -p "$jar" "$module" > "$classes/META-INF/$name-${module##*/}"
        done
    done
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        cp -r "$dir/res" "$staged/$name"
        case $name in
            com.android.support.*|android.arch.*) olddirs+=("$staged/$name") ;;
            *) newdirs+=("$staged/$name") ;;
        esac
        res+=(-S "$staged/$name")
    fi
    if [ -n "$package" ] && [ -f "$dir/classes.jar" ] \
        && [ "$(unzip -p "$dir/classes.jar" | LC_ALL=C grep -ac "${package//.//}/R\\$")" != 0 ]; then
        packages+=("$package")
        case $name in com.android.support.*|android.arch.*) ;; *) xpackages+=("$package") ;; esac
    fi
done

# fix-res: make the libraries' resources linkable together by Debian's aapt (aapt1, API 29 framework):
# - an attribute defined again (support 28 and AndroidX define the same ones, often with other formats or
#   fewer enum values) keeps one definition: the app's, else the first AndroidX/other library's, else
#   support 28's; the others become references inside declare-styleable and go away outside it
#   (styles, layouts and the rest keep aapt's order: the app's, then support 28's, then the others');
# - android:lStar (API 31, unknown to the API 29 framework) becomes the app attribute android_lStar, so
#   that R.styleable.ColorStateListItem_android_lStar, which androidx.core reads, still exists;
# - format= on android: attributes is dropped; <id name=".."/> becomes <item type="id" name=".."/>;
# - @id/x in layouts becomes @+id/x (aapt1 wants the id declared before its first use).
perl -e '
    my %defined; my $first = 1;
    for my $resdir (@ARGV) {
        for my $file (glob("$resdir/values*/*.xml")) {
            open(my $in, "<", $file) or die; local $/; my $xml = <$in>; close $in;
            my $out = ""; my $in_styleable = 0;
            while ($xml =~ m{\G(.*?)(<declare-styleable\b[^>]*?(?<!/)>|</declare-styleable>|<attr\b[^>]*/>|<attr\b[^>]*>.*?</attr>|<id\s+name="[^"]+"\s*/>)}gcs) {
                $out .= $1; my $el = $2;
                if ($el =~ /^<declare-styleable/) { $in_styleable = 1; }
                elsif ($el =~ /^<\/declare-styleable/) { $in_styleable = 0; }
                elsif ($el =~ /^<id\s+name="([^"]+)"/) { $el = qq{<item type="id" name="$1"/>}; }
                else {
                    my ($name) = $el =~ /\bname="([^"]+)"/;
                    if ($name eq "android:lStar") { $name = "android_lStar"; $el = qq{<attr format="float" name="android_lStar"/>}; }
                    if ($name =~ /^android:/) { $el =~ s/\s+format="[^"]*"//; }
                    elsif (!$in_styleable || $el =~ /\bformat="/ || $el !~ m{/>$}) {
                        if ($defined{$name}) { $el = $in_styleable ? qq{<attr name="$name"/>} : ""; }
                        else { $defined{$name} = 1; }
                    }
                }
                $out .= $el;
            }
            $out .= substr($xml, pos($xml) // 0);
            next if $first;
            open(my $o, ">", $file) or die; print $o $out; close $o;
        }
        if (!$first) {
            for my $file (glob("$resdir/layout*/*.xml")) {
                open(my $in, "<", $file) or die; local $/; my $xml = <$in>; close $in;
                if ($xml =~ s/"\@id\//"\@+id\//g) { open(my $o, ">", $file) or die; print $o $xml; close $o; }
            }
        }
        $first = 0;
    }' "$base/src/main/res" "${newdirs[@]}" "${olddirs[@]}"

# Layouts that a support 28 AAR and an AndroidX/other AAR both define (abc_screen_simple, design_*, ...) name
# their library's own view classes, so each side needs its own copy: the support ones keep the name (the
# main program and support 28 use it); the others' become NAME__x (files and @layout/ references in their
# res), and after the link the R of every non-support package points NAME at NAME__x.
layouts() { find "$@" -path '*/layout*/*.xml' -printf '%f\n' | sed 's/\.xml$//' | sort -u; }
renamed=$(comm -12 <(layouts "${newdirs[@]}") <(layouts "${olddirs[@]}") | paste -sd'|')
if [ -n "$renamed" ]; then
    for dir in "${newdirs[@]}"; do
        for file in "$dir"/layout*/*.xml; do
            [ -f "$file" ] || continue
            name=$(basename "$file" .xml)
            if [[ "|$renamed|" == *"|$name|"* ]]; then mv "$file" "${file%.xml}__x.xml"; fi
        done
        find "$dir" -name '*.xml' -exec perl -pi -e "s{\@layout/($renamed)\b}{\@layout/\$1__x}g" {} +
    done
fi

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

# the non-support packages' R: NAME = NAME__x in class layout (see the layout renaming above)
if [ -n "$renamed" ]; then
    for package in "${xpackages[@]}"; do
        file=$gen/${package//.//}/R.java
        [ -f "$file" ] || continue
        perl -0pi -e 'my %x; s{(public static final class layout \{.*?\n    \})}{ my $c = $1; $x{$1} = $2 while $c =~ /int (\w+)__x=(0x[0-9a-f]+);/g; $c =~ s/int (\w+)=0x[0-9a-f]+;/exists $x{$1} ? "int $1=$x{$1};" : $&/ge; $c }se' "$file"
    done
fi

# The SDK's R: src/main/java holds a copy of com.garvanix.upisdk.R from another build, which the
# build leaves out by its path. The one aapt writes would match the same exclude, so it is
# compiled here, into target/classes, and the build finds it on the class path.
sdk=$target/generated-sources/r-sdk/com/garvanix/upisdk
mkdir -p "$sdk"
mv -f "$gen/com/garvanix/upisdk/R.java" "$sdk/R.java"
javac -d "$classes" --release 17 -nowarn -encoding UTF-8 "$sdk/R.java"

# Kotlin sources: kotlin-maven-plugin has no excludes, so the files the build lists are copied into
# target/kotlin-sources (the .kt files to compile and the .java files they may reference), leaving out
# the same paths as maven-compiler-plugin's <excludes> in pom.xml, the one list.
kt=$target/kotlin-sources
rm -rf "$kt"
mkdir -p "$kt"
prune=()
while read -r pattern; do
    prune+=(-o -path "./${pattern//\*\*/*}")
done < <(sed -n '/The one list of files left out/,/<\/excludes>/s/.*<exclude>\(.*\)<\/exclude>.*/\1/p' "$base/pom.xml")
(cd "$base/src/main/java" \
    && find . \( -false "${prune[@]}" \) -prune -o \( -name '*.kt' -o -name '*.java' \) -print0 \
    | tar --null -T - -cf -) | tar -xf - -C "$kt"
