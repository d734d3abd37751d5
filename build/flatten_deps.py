#!/usr/bin/env python3
"""Resolve an androidx (Gradle-published) dependency graph the way Gradle would
(highest requested version wins, pom <dependencyManagement> = Gradle constraints,
version ranges [x] / [x,y] -> x) and print a flat Maven <dependency> list, each
entry with <exclusions>*:*</exclusions> so Maven does no transitive resolution.
POMs are read from the local repo; missing ones are fetched with
`mvn dependency:get`.  Usage: flatten_deps.py roots.txt > deps.xml
roots.txt lines: group:artifact:version[:test]"""
import os, re, subprocess, sys, xml.etree.ElementTree as ET
M2 = os.path.expanduser(os.environ.get("M2_REPO", "~/.m2/repository"))
NS = "{http://maven.apache.org/POM/4.0.0}"
SKIP_GROUPS = ("org.jetbrains.kotlin", "junit", "org.hamcrest", "org.json")  # declared directly in the pom; org.json is android-all's

def vkey(v):
    return [(0, int(x)) if x.isdigit() else (-1, x) for x in re.split(r"[.\-]", v)]

def clean(v):
    v = v.strip()
    if v.startswith(("[", "(")):
        v = v.strip("[]()").split(",")[0]
    return v

_poms = {}
def pom(g, a, v):
    k = (g, a, v)
    if k in _poms: return _poms[k]
    p = f"{M2}/{g.replace('.', '/')}/{a}/{v}/{a}-{v}.pom"
    if not os.path.exists(p):
        subprocess.run(["mvn", "-q", "-B", "dependency:get", f"-Dartifact={g}:{a}:{v}:pom", "-Dtransitive=false"],
                       stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
    if not os.path.exists(p):
        print(f"WARN not served: {g}:{a}:{v}", file=sys.stderr)
        _poms[k] = None
        return None
    root = ET.parse(p).getroot()
    pk = root.findtext(f"{NS}packaging") or "jar"
    deps, cons = [], []
    dm = root.find(f"{NS}dependencyManagement")
    if dm is not None:
        for d in dm.iter(f"{NS}dependency"):
            if d.findtext(f"{NS}scope") == "import": continue
            cons.append((d.findtext(f"{NS}groupId"), d.findtext(f"{NS}artifactId"), clean(d.findtext(f"{NS}version") or "")))
    ds = root.find(f"{NS}dependencies")
    if ds is not None:
        for d in ds.findall(f"{NS}dependency"):
            sc = d.findtext(f"{NS}scope") or "compile"
            if sc not in ("compile", "runtime") or (d.findtext(f"{NS}optional") or "") == "true": continue
            dg, da, dv = d.findtext(f"{NS}groupId"), d.findtext(f"{NS}artifactId"), d.findtext(f"{NS}version")
            if dv is None:
                dv = next((cv for cg, ca, cv in cons if (cg, ca) == (dg, da)), None)
            if not dv or "${" in dv:
                print(f"WARN {g}:{a}:{v}: no usable version for {dg}:{da} ({dv})", file=sys.stderr); continue
            deps.append((dg, da, clean(dv)))
    _poms[k] = (pk, deps, cons)
    return _poms[k]

roots = []
for line in open(sys.argv[1]):
    line = line.split("#")[0].strip()
    if line:
        parts = line.split(":"); roots.append((parts[0], parts[1], parts[2], len(parts) > 3 and parts[3] == "test"))

sel = {}
for _ in range(30):
    req, cons, scope = {}, {}, {}
    queue = [(g, a, v, t) for g, a, v, t in roots]
    for g, a, v, t in roots: req.setdefault((g, a), set()).add(v)
    seen = set()
    while queue:
        g, a, v, test = queue.pop()
        ga = (g, a); v = sel.get(ga, v)
        if (ga, test) in seen: continue
        seen.add((ga, test))
        scope[ga] = scope.get(ga, True) and test
        got = pom(g, a, v) or next((pom(g, a, c) for c in sorted(req[ga], key=vkey, reverse=True) if pom(g, a, c)), None)
        if got is None: continue
        pk, deps, cs = got
        for cg, ca, cv in cs:
            if cv: cons.setdefault((cg, ca), set()).add(cv)
        for dg, da, dv in deps:
            if dg in SKIP_GROUPS: continue
            req.setdefault((dg, da), set()).add(dv)
            queue.append((dg, da, sel.get((dg, da), dv), test))
    new = {}
    for ga, vs in req.items():
        # highest requested/constrained version that the registry serves (Gradle would fail instead)
        for cand in sorted(vs | cons.get(ga, set()), key=vkey, reverse=True):
            if pom(ga[0], ga[1], cand) is not None:
                new[ga] = cand; break
    if new == sel: break
    sel = new

for ga in sorted(scope):
    g, a = ga; v = sel[ga]; pk = pom(g, a, v)[0]
    typ = "<type>aar</type>" if pk == "aar" else ""
    sc = "<scope>test</scope>" if scope[ga] else ""
    print(f"    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>{typ}{sc}"
          f"<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>")
