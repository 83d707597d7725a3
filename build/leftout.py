#!/usr/bin/env python3
"""Recomputes build/left-out.txt: compiles src/main/java and stubs/ with javac, drops each file that
javac reports an error in, and again, until what is left compiles. Kotlin files stay as the list has them
(those not on it are compiled first with kotlinc). Run `mvn -q generate-sources
dependency:build-classpath -Dmdep.outputFile=target/classpath.txt` once before, and
`bash build/resources.sh --link` after a change to src/main/res.

  build/leftout.py            rewrite build/left-out.txt
  build/leftout.py --errors P print javac's errors over every file (nothing left out) in files under P
"""
import glob, os, re, subprocess, sys, tempfile

os.chdir(os.path.dirname(os.path.abspath(__file__)) + "/..")
ROOTS = ["src/main/java", "stubs"]
LIST = "build/left-out.txt"


def sources():
    out = {}
    for root in ROOTS:
        for dirpath, _, names in os.walk(root):
            for n in names:
                if n.endswith((".java", ".kt")):
                    p = os.path.join(dirpath, n)
                    out[os.path.relpath(p, root)] = p
    return out


def classpath():
    cp = open("target/classpath.txt").read().strip()
    return cp + ":target/classes"


def kotlinc(kts, javas, cp, out):
    if not kts:
        return True
    jar = glob.glob(os.path.expanduser("~/.m2/repository/org/jetbrains/kotlin/kotlin-compiler-embeddable/*/kotlin-compiler-embeddable-*.jar")) or \
        glob.glob(os.path.expanduser("~/.m2/repository/org/jetbrains/kotlin/kotlin-compiler/*/kotlin-compiler-*.jar"))
    deps = [j for d in ("kotlin-stdlib", "kotlin-script-runtime", "kotlin-reflect", "kotlin-daemon-embeddable", "trove4j", "annotations")
            for j in glob.glob(os.path.expanduser(f"~/.m2/repository/org/jetbrains/**/{d}-*.jar"), recursive=True)]
    r = subprocess.run(["java", "-cp", ":".join(jar + deps), "org.jetbrains.kotlin.cli.jvm.K2JVMCompiler", "-no-stdlib", "-Xskip-metadata-version-check", "-Xnullability-annotations=@android.annotation:warn", "-jvm-target", "17",
                        "-cp", cp, "-d", out] + kts + javas + ["target/generated-sources/r"], capture_output=True, text=True)
    sys.stderr.write(r.stderr[-5000:])
    return r.returncode == 0


def javac(files, cp):
    with tempfile.TemporaryDirectory() as d:
        with open(d + "/files", "w") as f:
            f.write("\n".join(files + glob.glob("target/generated-sources/r/**/*.java", recursive=True)))
        r = subprocess.run(["javac", "-proc:none", "-nowarn", "-XDshould-stop.ifError=FLOW", "-Xmaxerrs", "100000", "-encoding", "UTF-8", "-J-Xmx3g",
                            "-cp", cp, "-d", d + "/out", "@" + d + "/files"], capture_output=True, text=True)
    return r.stdout + r.stderr


def errors_by_file(text, paths):
    bad = {}
    for m in re.finditer(r"^(\S+\.java):\d+: error: .*$", text, re.M):
        bad.setdefault(m.group(1), []).append(m.group(0))
    return bad


def main():
    src = sources()
    cp = classpath()
    if len(sys.argv) > 2 and sys.argv[1] == "--errors":
        text = javac([p for p in src.values() if p.endswith(".java")], cp)
        blocks = re.split(r"(?m)^(?=\S+\.java:\d+: error: )", text)
        print("".join(b for b in blocks if any(b.startswith(q) for q in (sys.argv[2], "src/main/java/" + sys.argv[2], "stubs/" + sys.argv[2]))))
        return
    listed = {l.strip() for l in open(LIST) if l.strip() and not l.startswith("#")}
    kts = [p for rel, p in src.items() if rel.endswith(".kt") and rel not in listed]
    left = {rel for rel in src if rel.endswith(".kt") and rel in listed}
    ktout = tempfile.mkdtemp()
    while True:
        javas = [p for rel, p in src.items() if rel.endswith(".java") and rel not in left]
        if kts and not kotlinc(kts, javas, cp, ktout):
            sys.exit("kotlinc failed on the Kotlin files that the list lets in")
        bad = errors_by_file(javac(javas, cp + ":" + ktout), src)
        if not bad:
            break
        for path in bad:
            rel = next((r for r, p in src.items() if p == path), None)
            if rel is None:
                sys.exit("error outside the sources:\n" + "\n".join(bad[path][:5]))
            if path.startswith("stubs/"):
                print("stub does not compile:", bad[path][0])
            left.add(rel)
        print(f"dropped {len(bad)}, {len(left)} left out", flush=True)
    with open(LIST, "w") as f:
        f.write("# Sources of src/main/java not compiled yet (build/leftout.py recomputes this list).\n")
        f.write("".join(r + "\n" for r in sorted(left)))
    print(f"{len(src) - len(left)} of {len(src)} files compile")


main()
