#!/usr/bin/env bash
# The compile report: compiles the whole main program, the files in the build and those still left
# out of it (pom.xml's list, section "main program, not compiling yet"), together with stubs/ and
# the generated R, and prints every compile error by file. It is not part of the build and never
# fails it. The other-version files of the list stay out.
#
# Usage: [BUILD_DIR=target-x] tools/compile-report.sh [--full] [path-part ...]
#   path-part   only show the files whose path contains one of these (e.g. loc/ components/Util)
#   --full      print every message in full (default: the first line of each, with its line number)
set -uo pipefail
cd "$(dirname "$0")/.."
target=${BUILD_DIR:-target}
out=$target/report
mkdir -p "$out"
full=0
if [ "${1:-}" = "--full" ]; then full=1; shift; fi

mvn -B -q -o generate-sources dependency:build-classpath -Dbuild.dir="$PWD/$target" -Dmdep.outputFile="$PWD/$out/classpath.txt" >"$out/mvn.log" 2>&1 \
  || mvn -B -q generate-sources dependency:build-classpath -Dbuild.dir="$PWD/$target" -Dmdep.outputFile="$PWD/$out/classpath.txt" >"$out/mvn.log" 2>&1 \
  || { echo "generate-sources failed (aapt or a dependency); see $out/mvn.log"; tail -n 30 "$out/mvn.log"; exit 0; }

python3 - "$out/files.txt" "$target" <<'EOF'
import re, os, sys
pom = open('pom.xml', encoding='utf-8').read()
section = pom.split('<!-- other versions')[1].split('</excludes>')[0]
patterns = re.findall(r'<exclude>([^<]+)</exclude>', section)
def regex(p):
    r = re.escape(p).replace(r'\*\*/', '(.*/)?').replace(r'\*\*', '.*').replace(r'\*', '[^/]*')
    return re.compile(r + '$')
rx = [regex(p) for p in patterns]
files = []
for root in ('src/main/java', 'stubs/java', sys.argv[2] + '/generated-sources/r'):
    for d, _, fs in os.walk(root):
        for f in fs:
            if f.endswith('.java'):
                path = os.path.join(d, f)
                rel = os.path.relpath(path, root)
                if root != 'src/main/java' or not any(r.match(rel) for r in rx):
                    files.append(path)
open(sys.argv[1], 'w').write('\n'.join(sorted(files)) + '\n')
EOF

rm -rf "$out/classes"
javac -d "$out/classes" -cp "$target/classes:$(cat "$out/classpath.txt")" --release 17 -encoding UTF-8 \
  -proc:none -nowarn -Xmaxerrs 100000 -Xmaxwarns 0 -XDshould-stop.ifError=FLOW -XDshould-stop.ifNoError=FLOW \
  @"$out/files.txt" >"$out/javac.txt" 2>&1

python3 - "$out/javac.txt" "$full" "$@" <<'EOF'
import re, sys, collections
text, full, filters = open(sys.argv[1], encoding='utf-8', errors='replace').read(), sys.argv[2] == '1', sys.argv[3:]
errors = collections.defaultdict(list)
for m in re.finditer(r'^(\S+\.java):(\d+): error: (.*(?:\n(?!\S+\.java:\d+: ).*)*)', text, re.M):
    path, line, msg = m.group(1), int(m.group(2)), m.group(3)
    if not full:
        msg = msg.split('\n')[0]
        sym = re.search(r'symbol:\s+(.*)', m.group(3))
        if sym: msg += '  [' + sym.group(1).strip() + ']'
    errors[path].append((line, msg))
shown = {p: e for p, e in errors.items() if not filters or any(f in p for f in filters)}
for path in sorted(shown):
    print(f'== {path}  ({len(shown[path])} errors)')
    for line, msg in sorted(shown[path]):
        print(f'  {line}: {msg}')
total = sum(len(e) for e in errors.values())
print(f'-- {len(shown)} files shown, {sum(len(e) for e in shown.values())} errors; in all {len(errors)} files with {total} errors')
EOF
