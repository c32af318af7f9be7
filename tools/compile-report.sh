#!/usr/bin/env bash
# The compile report: compiles the whole program, the files in the build and those still left out
# of it (pom.xml's list, all but its section "stay out"), Kotlin and Java, together with stubs/ and
# the generated R, and prints every compile error by file. It is not part of the build and never
# fails it. Kotlin goes first (kotlinc reads the Java sources for their symbols); javac then compiles
# the Java files against the build's classes and what Kotlin could compile. While a Kotlin file has
# errors kotlinc writes no classes, so a Java file that uses a Kotlin class of the report may show a
# "cannot find symbol" that goes away once the Kotlin errors are mended.
#
# Usage: [BUILD_DIR=target-x] tools/compile-report.sh [--full] [path-part ...]
#   path-part   only show the files whose path contains one of these (e.g. pfm/budget components/Util)
#   --full      print every message in full (default: the first line of each, with its line number)
set -uo pipefail
cd "$(dirname "$0")/.."
target=${BUILD_DIR:-target}
out=$target/report
mkdir -p "$out"
full=0
if [ "${1:-}" = "--full" ]; then full=1; shift; fi

mvn -B -q -o generate-sources dependency:build-classpath -Dbuild.dir="$PWD/$target" -Dmdep.outputFile="$PWD/$out/classpath.txt" -Dmdep.includeScope=compile >"$out/mvn.log" 2>&1 \
  || mvn -B -q generate-sources dependency:build-classpath -Dbuild.dir="$PWD/$target" -Dmdep.outputFile="$PWD/$out/classpath.txt" -Dmdep.includeScope=compile >"$out/mvn.log" 2>&1 \
  || { echo "generate-sources failed (aapt or a dependency); see $out/mvn.log"; tail -n 30 "$out/mvn.log"; exit 0; }

python3 - "$out" "$target" <<'EOF'
import re, os, sys
out, target = sys.argv[1], sys.argv[2]
pom = open('pom.xml', encoding='utf-8').read()
section = pom.split('<!-- stay out')[1].split('</excludes>')[0]
patterns = re.findall(r'<exclude>([^<]+)</exclude>', section)
def regex(p):
    r = re.escape(p).replace(r'\*\*/', '(.*/)?').replace(r'\*\*', '.*').replace(r'\*', '[^/]*')
    return re.compile(r + '$')
rx = [regex(p) for p in patterns]
java, kt = [], []
for root in ('src/main/java', 'stubs/java', target + '/generated-sources/r'):
    for d, _, fs in os.walk(root):
        for f in fs:
            path = os.path.join(d, f)
            rel = os.path.relpath(path, root)
            if root == 'src/main/java' and any(r.match(rel) for r in rx):
                continue
            if f.endswith('.java'):
                java.append(path)
            elif f.endswith('.kt'):
                kt.append(path)
open(out + '/files.txt', 'w').write('\n'.join(sorted(java)) + '\n')
open(out + '/kt-files.txt', 'w').write('\n'.join(sorted(kt + java)) + '\n')
EOF

cp="$target/classes:$(cat "$out/classpath.txt")"
m2=${MAVEN_REPO:-$HOME/.m2/repository}
kv=2.0.21
compiler=$m2/org/jetbrains/kotlin/kotlin-compiler/$kv/kotlin-compiler-$kv.jar
[ -f "$compiler" ] || mvn -B -q dependency:get -Dartifact=org.jetbrains.kotlin:kotlin-compiler:$kv >>"$out/mvn.log" 2>&1
for plugin in compose-compiler-plugin parcelize-compiler; do
    [ -f "$m2/org/jetbrains/kotlin/kotlin-$plugin/$kv/kotlin-$plugin-$kv.jar" ] \
      || mvn -B -q dependency:get -Dartifact=org.jetbrains.kotlin:kotlin-$plugin:$kv >>"$out/mvn.log" 2>&1
done
kcp=$compiler
for jar in org/jetbrains/kotlin/kotlin-stdlib/$kv/kotlin-stdlib-$kv.jar \
    org/jetbrains/kotlin/kotlin-script-runtime/$kv/kotlin-script-runtime-$kv.jar \
    org/jetbrains/kotlin/kotlin-reflect/1.6.10/kotlin-reflect-1.6.10.jar \
    org/jetbrains/intellij/deps/trove4j/1.0.20200330/trove4j-1.0.20200330.jar \
    org/jetbrains/kotlinx/kotlinx-coroutines-core-jvm/1.6.4/kotlinx-coroutines-core-jvm-1.6.4.jar \
    org/jetbrains/annotations/13.0/annotations-13.0.jar; do
    [ -f "$m2/$jar" ] || mvn -B -q dependency:get -Dartifact="$(echo "$jar" | python3 -c 'import sys; p=sys.stdin.read().strip().split("/"); print(".".join(p[:-3])+":"+p[-3]+":"+p[-2])')" >>"$out/mvn.log" 2>&1
    kcp=$kcp:$m2/$jar
done

rm -rf "$out/kclasses" "$out/classes"
mkdir -p "$out/kclasses"
java -Xmx3g -cp "$kcp" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler -d "$out/kclasses" -cp "$cp" -jvm-target 17 \
  -no-stdlib -no-reflect -nowarn -Xnullability-annotations=@android.annotation:warn \
  -Xplugin="$m2/org/jetbrains/kotlin/kotlin-compose-compiler-plugin/$kv/kotlin-compose-compiler-plugin-$kv.jar" \
  -Xplugin="$m2/org/jetbrains/kotlin/kotlin-parcelize-compiler/$kv/kotlin-parcelize-compiler-$kv.jar" \
  @"$out/kt-files.txt" >"$out/kotlinc.txt" 2>&1

javac -d "$out/classes" -cp "$cp:$out/kclasses" --release 17 -encoding UTF-8 \
  -proc:none -nowarn -Xmaxerrs 100000 -Xmaxwarns 0 -XDshould-stop.ifError=FLOW -XDshould-stop.ifNoError=FLOW \
  @"$out/files.txt" >"$out/javac.txt" 2>&1

python3 - "$out" "$full" "$@" <<'EOF'
import re, sys, collections, os
out, full, filters = sys.argv[1], sys.argv[2] == '1', sys.argv[3:]
errors = collections.defaultdict(list)
text = open(out + '/javac.txt', encoding='utf-8', errors='replace').read()
for m in re.finditer(r'^(\S+\.java):(\d+): error: (.*(?:\n(?!\S+\.java:\d+: ).*)*)', text, re.M):
    path, line, msg = m.group(1), int(m.group(2)), m.group(3)
    if not full:
        msg = msg.split('\n')[0]
        sym = re.search(r'symbol:\s+(.*)', m.group(3))
        if sym: msg += '  [' + sym.group(1).strip() + ']'
    errors[path].append((line, msg))
text = open(out + '/kotlinc.txt', encoding='utf-8', errors='replace').read()
for m in re.finditer(r'^(?:e: )?(?:file://)?(\S+\.(?:kt|java)):(\d+):(\d+):? (?:error: )?(.*(?:\n(?!(?:[ew]: )?(?:file://)?\S+\.(?:kt|java):\d+|(?:warning|w): |e: ).*)*)', text, re.M):
    path, line, msg = os.path.relpath(m.group(1)), int(m.group(2)), m.group(4)
    if not full: msg = msg.split('\n')[0]
    errors[path].append((line, msg))
other = [l for l in text.splitlines() if l.startswith(('e: ', 'error: ', 'exception: ')) and not re.match(r'e: (file://)?\S+\.(kt|java):\d+', l)]
shown = {p: e for p, e in errors.items() if not filters or any(f in p for f in filters)}
for path in sorted(shown):
    print(f'== {path}  ({len(shown[path])} errors)')
    for line, msg in sorted(shown[path]):
        print(f'  {line}: {msg}')
for l in other[:20]: print('kotlinc:', l)
total = sum(len(e) for e in errors.values())
print(f'-- {len(shown)} files shown, {sum(len(e) for e in shown.values())} errors; in all {len(errors)} files with {total} errors')
EOF
