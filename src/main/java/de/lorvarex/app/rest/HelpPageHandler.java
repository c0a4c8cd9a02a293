/*
 * Serves a static, self-contained HTML help page over the JDK's built-in HTTP server. handle picks
 * German or English from the request query, builds the whole page as one string, encodes it as
 * UTF-8 and writes it with a fixed Content-Length. The German builder is the only place the page
 * content lives. It splices in the shared stylesheet, and the English builder derives its output
 * from the German string by literal text replacement. No state is kept between requests, so every
 * call rebuilds the page from scratch and concurrent requests do not interact.
 */
package de.lorvarex.app.rest;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

/**
 * The handler has no fields, so a single instance can be registered for a context and shared by
 * all server threads. The request method, headers and body are never inspected, so any request
 * reaching this handler gets the same page, differing only by the language choice in the query.
 * commonStyle and both builders are private and reached only through handle.
 */
public class HelpPageHandler implements HttpHandler {

    /**
     * Writes the response in the order the exchange requires: response headers first, then the
     * status line with the body length, then the body bytes, then close. Swapping these steps
     * breaks the reply. Headers set after sendResponseHeaders are not sent, and the body stream
     * may only be written once the status has gone out. The page is fully built and encoded before
     * anything is sent, so the length is known up front.
     */
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // getQuery returns the decoded query part without the leading "?", or null when the URI
        // has none. A plain request for the page path therefore yields null here. Because the
        // value is decoded, a query written as "lang%3Den" arrives as "lang=en".
        String query = exchange.getRequestURI().getQuery();
        // The language test is a plain substring match on the whole query, not a parse of
        // parameters. For example, "lang=en" and "x=1&lang=en" select English. A null query,
        // "lang=de" and "LANG=EN" fall back to German, because contains is case-sensitive. Any
        // other query that happens to include the characters lang=en also selects English.
        boolean english = query != null && query.contains("lang=en");
        // Both builders return a complete HTML document, so exactly one of them runs per request
        // and nothing is appended afterwards.
        String html = english ? buildEnglishHelp() : buildGermanHelp();
        // The named-charset overload declares UnsupportedEncodingException, a subclass of
        // IOException, which is why handle's throws clause covers it without a try block. UTF-8
        // here must match the meta charset tag inside the page and the header set on the next
        // line, or umlauts would be shown as wrong characters.
        byte[] bytes = html.getBytes("UTF-8");
        // set replaces any existing Content-Type value rather than adding a second one. The
        // explicit charset lets browsers decode the umlauts and the arrow and gear symbols
        // correctly before they reach the meta tag in the head.
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        // The length passed is the byte count, not the String length, because the body is sent as
        // UTF-8, where non-ASCII characters take several bytes. For example, "Übersicht" is 9
        // chars but 10 bytes, since Ü encodes as two bytes. Using html.length() would declare too
        // few bytes and cut off the end of the page. A positive length makes the server send a
        // fixed Content-Length instead of chunked encoding.
        exchange.sendResponseHeaders(200, bytes.length);
        // The whole page is written in one call, and the number of bytes written must equal the
        // length announced above. Writing more or fewer bytes would break the fixed-length
        // response.
        exchange.getResponseBody().write(bytes);
        // Closing the body stream finishes the exchange. Without it the client would keep waiting
        // and the connection would not be freed for the next request. An IOException from write
        // skips this close and propagates out of handle.
        exchange.getResponseBody().close();
    }

    /**
     * Returns the page's single stylesheet as a style element for the head. Colors are defined
     * once as CSS custom properties on :root. The dark-mode media query overrides only the
     * background, card, text, muted, border and code colors, so the blue, green, orange and red
     * accents stay the same in both schemes. The get, post and delete badge classes color the HTTP
     * method labels in the endpoint table. note styles the orange-bordered hint box, and grid lays
     * out the curl example cards.
     */
    private String commonStyle() {
        // grid uses auto-fit with a 260px minimum per column, so the example cards wrap to a
        // single column on narrow screens. The h1 size is clamped between 26px and 38px relative
        // to viewport width. The backslashes before quotes in the font-family names are Java
        // escapes, and the CSS receives plain quotes.
        return "<style>\n" +
            "  :root{--bg:#f2f6fb;--card:#fff;--text:#17202a;--muted:#667085;--blue:#007aff;--green:#34c759;--orange:#ff9500;--red:#ff3b30;--border:#d9e2ec;--code:#0f172a;--codeText:#e2e8f0}\n" +
            "  @media(prefers-color-scheme:dark){:root{--bg:#0b1220;--card:#111827;--text:#e5e7eb;--muted:#9ca3af;--border:#374151;--code:#020617;--codeText:#e2e8f0}}\n" +
            "  *{box-sizing:border-box} body{margin:0;font-family:-apple-system,BlinkMacSystemFont,\"Segoe UI\",Arial,sans-serif;background:var(--bg);color:var(--text);line-height:1.55}\n" +
            "  header{background:linear-gradient(135deg,#007aff,#34c759);color:#fff;padding:28px 20px;box-shadow:0 2px 12px rgba(0,0,0,.18)}\n" +
            "  .wrap{max-width:1220px;margin:0 auto;padding:20px}.top{display:flex;gap:14px;align-items:center}.logo{width:54px;height:54px;border-radius:14px;box-shadow:0 3px 10px rgba(0,0,0,.25)}\n" +
            "  h1{margin:0;font-size:clamp(26px,4vw,38px)} h2{margin:34px 0 12px;color:var(--blue)} h3{margin:20px 0 8px}.muted{color:var(--muted)}\n" +
            "  .card{background:var(--card);border:1px solid var(--border);border-radius:14px;padding:18px;margin:16px 0;box-shadow:0 1px 4px rgba(0,0,0,.05)}\n" +
            "  .grid{display:grid;grid-template-columns:repeat(auto-fit,minmax(260px,1fr));gap:14px}.badge{display:inline-block;border-radius:999px;padding:3px 10px;font-size:12px;font-weight:700;color:#fff;margin-right:8px}.get{background:var(--green)}.post{background:var(--orange)}.delete{background:var(--red)}\n" +
            "  pre{background:var(--code);color:var(--codeText);border-radius:12px;padding:16px;overflow:auto;line-height:1.45} code{font-family:\"Cascadia Code\",\"SF Mono\",Consolas,monospace;font-size:13px}\n" +
            "  table{width:100%;border-collapse:collapse;margin-top:10px}th,td{border-bottom:1px solid var(--border);padding:10px;text-align:left;vertical-align:top}th{color:var(--muted);font-size:12px;text-transform:uppercase}\n" +
            "  a{color:var(--blue);text-decoration:none}.nav a{margin-right:14px}.note{border-left:4px solid var(--orange);background:rgba(255,149,0,.12);padding:12px;border-radius:8px}\n" +
            "</style>\n";
    }

    /**
     * This builds the German help page, which also serves as the source text for the English page.
     * Inside the code blocks, "<", ">" and "&" are written as &lt;, &gt; and &amp; because the
     * content of pre/code is still parsed as HTML. The curl and JavaScript samples are display
     * text only and are never executed here. The "?lang=en" navigation link is relative, so it
     * keeps the current path and only swaps the query.
     */
    private String buildGermanHelp() {
        // The page is one concatenated string literal. It holds a head with the viewport meta,
        // title, favicon link and shared stylesheet, followed by a header, a navigation card and
        // numbered content sections inside main. Links and images use root-absolute paths, so they
        // resolve from the server root whatever path served this page. Placeholders such as
        // {{readNumberVars}} are display text only and are not substituted by this class. The
        // title, the h1 heading and the subtitle are matched verbatim by buildEnglishHelp. Any
        // wording change to them here needs the same change to those replacement targets, or the
        // English page silently keeps the German text.
        return "<!doctype html><html lang=\"de\"><head><meta charset=\"UTF-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">\n" +
            "<title>OPC UA Client Hilfe</title><link rel=\"icon\" href=\"/favicon.ico\">\n" + commonStyle() + "            </head><body>\n" +
            "            <header><div class=\"wrap top\"><img class=\"logo\" src=\"/assets/opcua-client-logo.svg\" alt=\"\"><div><h1>OPC UA Client Hilfe</h1><div>REST API, Script-Beispiele, RegLogin, Globals, Windows-Service und EXE-Build</div></div></div></header>\n" +
            "            <main class=\"wrap\">\n" +
            "              <div class=\"nav card\"><a href=\"/\">Web UI</a><a href=\"/api/openapi.json\">OpenAPI JSON</a><a href=\"?lang=en\">English</a></div>\n" +
            "\n" +
            "              <h2>1. Grundprinzip</h2>\n" +
            "              <div class=\"card\">\n" +
            "                <p>Die Checkboxen im Tree sind nur Code-Helfer. Das gespeicherte Script muss eigenständig bleiben, also NodeIDs direkt enthalten:</p>\n" +
            "                <pre><code>var Temperatur = Number(opc.read(\"ns=3;s=AirConditioner_1.Temperature\"));\n" +
            "var Grenzwert = Number(opc.read(\"ns=3;s=AirConditioner_1.TemperatureSetPoint\"));\n" +
            "Temperatur &gt; Grenzwert</code></pre>\n" +
            "                <p>Dadurch kann eine Action 1:1 kopiert, exportiert und auf einem anderen Client geladen werden.</p>\n" +
            "              </div>\n" +
            "\n" +
            "\n" +
            "\n" +
            "              <h2>1a. JavaScript-Editor und Code-Generator</h2>\n" +
            "              <div class=\"card\">\n" +
            "                <p>In der JavaFX-GUI und in der Weboberflaeche ist ein JavaScript-Editor eingebunden. Die Auswahl/Checkboxen erzeugen nur Codebausteine. Beim Speichern steht jede NodeId fest im Script.</p>\n" +
            "                <pre><code>// Lesebaustein aus selektierter Node\n" +
            "var Temperatur = Number(opc.read(\"ns=3;s=AirConditioner_1.Temperature\"));\n" +
            "\n" +
            "// Schreibbaustein aus selektierter Node\n" +
            "opc.write(\"ns=3;s=AirConditioner_1.ResultValue\", result.value);</code></pre>\n" +
            "                <p>Eigene Templates laden/speichern und rendern:</p>\n" +
            "                <pre><code># alle Templates laden\n" +
            "curl http://localhost:8081/api/script/templates\n" +
            "\n" +
            "# eigenes Template speichern\n" +
            "curl -X POST http://localhost:8081/api/script/templates   -H \"Content-Type: application/json\"   -d '{\n" +
            "    \"name\":\"MES POST + OPC SET\",\n" +
            "    \"enabled\":true,\n" +
            "    \"script\":\"{{readNumberVars}}\n" +
            "var response = http.postJson(\"http://localhost:9000/api/mes\", {\n" +
            "{{payloadFields}}});\n" +
            "var result = JSON.parse(response.body);\n" +
            "global.apiResult = result;\n" +
            "{{opcWritesFromResult}}\"\n" +
            "  }'\n" +
            "\n" +
            "# Template mit konkreten NodeIDs rendern\n" +
            "curl -X POST http://localhost:8081/api/script/template-snippet   -H \"Content-Type: application/json\"   -d '{\n" +
            "    \"template\":\"MES POST + OPC SET\",\n" +
            "    \"nodes\":[\n" +
            "      {\"nodeId\":\"ns=3;s=AirConditioner_1.Temperature\",\"alias\":\"Temperatur\"},\n" +
            "      {\"nodeId\":\"ns=3;s=AirConditioner_1.ResultValue\",\"alias\":\"ResultValue\"}\n" +
            "    ]\n" +
            "  }'</code></pre>\n" +
            "                <p>REST-Codegenerator:</p>\n" +
            "                <pre><code>curl -X POST http://localhost:8081/api/script/snippet   -H \"Content-Type: application/json\"   -d '{\n" +
            "    \"mode\":\"readNumber\",\n" +
            "    \"nodes\":[\n" +
            "      {\"nodeId\":\"ns=3;s=AirConditioner_1.Temperature\",\"alias\":\"Temperatur\"}\n" +
            "    ]\n" +
            "  }'</code></pre>\n" +
            "                <p>Im Dialog <b>Create New Action</b> werden Template-Buttons automatisch aus <b>Configuration → Script Templates / Button-Vorlagen</b> erzeugt. GET, POST und SET sind nur Standard-Templates und können dort geändert, deaktiviert oder durch eigene Templates ergänzt werden. Der Button-Name kommt aus dem Feld <b>Name / Button-Text</b>.</p>\n" +
            "                <p>Beim Einfügen werden Platzhalter durch festen, kopierbaren Code ersetzt. Beispiel: Aus <code>{{readNumberVars}}</code> wird <code>var Temperatur = Number(opc.read(\"ns=...\"));</code>; aus <code>{{opcWritesFromResult}}</code> wird <code>opc.write(\"ns=...\", result.value);</code>.</p>\n" +
            "                <pre><code>// POST Template per REST erzeugen\n" +
            "curl -X POST http://localhost:8081/api/script/snippet   -H \"Content-Type: application/json\"   -d '{\n" +
            "    \"mode\":\"templatePost\",\n" +
            "    \"nodes\":[\n" +
            "      {\"nodeId\":\"ns=3;s=AirConditioner_1.Temperature\",\"alias\":\"Temperatur\"},\n" +
            "      {\"nodeId\":\"ns=3;s=AirConditioner_1.Humidity\",\"alias\":\"Feuchte\"}\n" +
            "    ]\n" +
            "  }'\n" +
            "\n" +
            "// SET/opc.write Template per REST erzeugen\n" +
            "curl -X POST http://localhost:8081/api/script/snippet   -H \"Content-Type: application/json\"   -d '{\n" +
            "    \"mode\":\"templateSet\",\n" +
            "    \"nodes\":[\n" +
            "      {\"nodeId\":\"ns=3;s=AirConditioner_1.ResultValue\",\"alias\":\"ResultValue\"}\n" +
            "    ]\n" +
            "  }'</code></pre>\n" +
            "              </div>\n" +
            "\n" +
            "              <h2>1b. Portable Config, Verschlüsselung und REST Auth</h2>\n" +
            "              <div class=\"card\">\n" +
            "                <p>Alle Konfigurationen und Definitionen liegen jetzt transportabel im Unterordner der Anwendung:</p>\n" +
            "                <pre><code>&lt;Anwendungsordner&gt;/config/settings.json\n" +
            "&lt;Anwendungsordner&gt;/config/actions.json\n" +
            "&lt;Anwendungsordner&gt;/config/system-init-script.json\n" +
            "&lt;Anwendungsordner&gt;/config/script-templates.json</code></pre>\n" +
            "                <p>Im Bereich <b>Configuration → OPC UA / Ports</b> werden nur Ports gepflegt. Eine feste URL wie <code>http://localhost:8081</code> wird nicht mehr gespeichert, sondern automatisch aus dem HTTP-Port gebildet.</p>\n" +
            "                <p>Im Bereich <b>Configuration → Portable Config / Verschlüsselung / REST Auth</b> kann die Verschlüsselung aktiviert werden. Actions, Templates und System Init werden dann als AES-GCM Umschlag gespeichert.</p>\n" +
            "                <pre><code>{\n" +
            "  \"encrypted\" : true,\n" +
            "  \"algorithm\" : \"AES/GCM/NoPadding\",\n" +
            "  \"kdf\" : \"PBKDF2WithHmacSHA256\",\n" +
            "  \"data\" : \"...\"\n" +
            "}</code></pre>\n" +
            "                <p>REST-Authentifizierung kann dort ebenfalls aktiviert werden. REST-Clients verwenden Basic Auth:</p>\n" +
            "                <pre><code>curl -u admin:meinPasswort http://localhost:8081/api/status\n" +
            "\n" +
            "curl -u admin:meinPasswort -X POST http://localhost:8081/api/read   -H \"Content-Type: application/json\"   -d '{\"nodeId\":\"ns=3;s=AirConditioner_1.Temperature\"}'</code></pre>\n" +
            "                <p>Die Web-Oberfläche fragt bei aktivierter REST Auth das Passwort automatisch ab.</p>\n" +
            "                <p>REST-Endpunkte für Security-Konfiguration:</p>\n" +
            "                <pre><code># Auth Status, ohne Passwort lesbar\n" +
            "curl http://localhost:8081/api/auth/status\n" +
            "\n" +
            "# Security-Konfiguration lesen\n" +
            "curl -u admin:meinPasswort http://localhost:8081/api/config/security\n" +
            "\n" +
            "# REST Auth aktivieren und Passwort setzen\n" +
            "curl -X POST http://localhost:8081/api/config/security   -H \"Content-Type: application/json\"   -d '{\n" +
            "    \"endpoint\": \"opc.tcp://server:4840\",\n" +
            "    \"httpEnabled\": true,\n" +
            "    \"httpPort\": 8081,\n" +
            "    \"httpsEnabled\": false,\n" +
            "    \"httpsPort\": 8443,\n" +
            "    \"restAuthEnabled\": true,\n" +
            "    \"restAuthUser\": \"admin\",\n" +
            "    \"restAuthPassword\": \"meinPasswort\",\n" +
            "    \"configEncryptionEnabled\": true,\n" +
            "    \"configEncryptionPassword\": \"configSecret\"\n" +
            "  }'</code></pre>\n" +
            "                <p><b>Hinweis:</b> Port-Änderungen werden nach einem Neustart des Webservers/Programms wirksam.</p>\n" +
            "              </div>\n" +
            "\n" +
            "              <h2>2. Globales System Init / RegLogin</h2>\n" +
            "              <div class=\"card\">\n" +
            "                <p>Pflege in der JavaFX-GUI und in der Weboberfläche identisch unter <b>Configuration → System Init / RegLogin</b>. In der Weboberfläche öffnet der Button <b>⚙ Configuration</b> denselben Bereich mit <b>Aktiv</b>, <b>Bei Programmstart</b>, <b>Nach OPC Connect/Reconnect</b>, <b>RegLogin Template einfügen</b> und <b>Speichern &amp; jetzt ausführen</b>. Gespeichert wird dauerhaft unter:</p>\n" +
            "                <pre><code>config/system-init-script.json</code></pre>\n" +
            "                <p>Im Service-Modus wird das Script nach erfolgreichem OPC-Connect/Reconnect ausgeführt, wenn <code>runAfterConnect</code> aktiviert ist.</p>\n" +
            "                <pre><code>var response = http.postJson(\"http://localhost:9000/api/reglogin\", {\n" +
            "  client: \"opcua-client\",\n" +
            "  user: \"opc\",\n" +
            "  password: \"secret\"\n" +
            "});\n" +
            "\n" +
            "if (response.status &lt; 200 || response.status &gt;= 300) {\n" +
            "  throw \"RegLogin fehlgeschlagen: HTTP \" + response.status + \" / \" + response.body;\n" +
            "}\n" +
            "\n" +
            "var result = JSON.parse(response.body);\n" +
            "\n" +
            "// global: fuer alle Actions sichtbar\n" +
            "global.session = result;\n" +
            "global.token = result.token;\n" +
            "global.apiResult = result;\n" +
            "global.lastRegLogin = new Date().toISOString();\n" +
            "\n" +
            "log.info(\"RegLogin OK, Token gespeichert\");</code></pre>\n" +
            "              </div>\n" +
            "\n" +
            "              <h2>3. Action-Beispiel: OPC lesen, REST aufrufen, Ergebnis per opc.write zurückschreiben</h2>\n" +
            "              <div class=\"card\">\n" +
            "                <pre><code>function readNumber(nodeId) {\n" +
            "  return Number(opc.read(nodeId));\n" +
            "}\n" +
            "\n" +
            "function callApi(temp, humidity) {\n" +
            "  return http.postJson(\n" +
            "    \"http://localhost:9000/api/process\",\n" +
            "    {\n" +
            "      temperature: temp,\n" +
            "      humidity: humidity,\n" +
            "      eventNode: event.nodeId,\n" +
            "      eventValue: currentValue,\n" +
            "      timestamp: new Date().toISOString()\n" +
            "    },\n" +
            "    {\n" +
            "      Authorization: \"Bearer \" + global.session.token\n" +
            "    }\n" +
            "  );\n" +
            "}\n" +
            "\n" +
            "function writeBack(result) {\n" +
            "  opc.write(\"ns=3;s=AirConditioner_1.ResultValue\", result.value);\n" +
            "  opc.write(\"ns=3;s=AirConditioner_1.ResultText\", result.text);\n" +
            "  opc.write(\"ns=3;s=AirConditioner_1.ResultOk\", result.ok);\n" +
            "}\n" +
            "\n" +
            "var Temperatur = readNumber(\"ns=3;s=AirConditioner_1.Temperature\");\n" +
            "var Feuchte = readNumber(\"ns=3;s=AirConditioner_1.Humidity\");\n" +
            "\n" +
            "var response = callApi(Temperatur, Feuchte);\n" +
            "\n" +
            "if (response.status &gt;= 200 &amp;&amp; response.status &lt; 300) {\n" +
            "  var result = JSON.parse(response.body);\n" +
            "\n" +
            "  // Ergebnis global merken, z. B. fuer Diagnose oder Folge-Actions\n" +
            "  global.apiResult = result;\n" +
            "  global.lastTemperature = Temperatur;\n" +
            "\n" +
            "  writeBack(result);\n" +
            "  log.info(\"REST-Ergebnis in OPC UA geschrieben\", result.value);\n" +
            "} else {\n" +
            "  global.apiResult = { ok:false, error:response.body, status:response.status };\n" +
            "  opc.write(\"ns=3;s=AirConditioner_1.ResultText\", \"REST Fehler \" + response.status);\n" +
            "  log.error(\"REST Fehler\", response.status, response.body);\n" +
            "}</code></pre>\n" +
            "              </div>\n" +
            "\n" +
            "              <h2>4. Condition-Script mit Unterfunktionen</h2>\n" +
            "              <div class=\"card\">\n" +
            "                <p>Ein Condition-Script muss am Ende <code>true</code> oder <code>false</code> ergeben.</p>\n" +
            "                <pre><code>function valueOf(nodeId) {\n" +
            "  return Number(opc.read(nodeId));\n" +
            "}\n" +
            "\n" +
            "var Temperatur = valueOf(\"ns=3;s=AirConditioner_1.Temperature\");\n" +
            "var Grenzwert = valueOf(\"ns=3;s=AirConditioner_1.TemperatureSetPoint\");\n" +
            "\n" +
            "Temperatur &gt; Grenzwert</code></pre>\n" +
            "              </div>\n" +
            "\n" +
            "              <h2>5. REST API Übersicht</h2>\n" +
            "              <div class=\"card\">\n" +
            "                <table><thead><tr><th>Methode</th><th>Pfad</th><th>Zweck</th></tr></thead><tbody>\n" +
            "                  <tr><td><span class=\"badge get\">GET</span></td><td><code>/api/auth/status</code></td><td>REST Auth Status, ohne Auth lesbar</td></tr>\n" +
            "                  <tr><td><span class=\"badge get\">GET</span>/<span class=\"badge post\">POST</span></td><td><code>/api/config/security</code></td><td>Endpoint, HTTP-/HTTPS-Port, portable Config, Verschlüsselung und REST Auth lesen/speichern</td></tr>\n" +
            "                  <tr><td><span class=\"badge get\">GET</span></td><td><code>/api/status</code></td><td>OPC-Verbindungsstatus</td></tr>\n" +
            "                  <tr><td><span class=\"badge get\">GET</span></td><td><code>/api/health</code></td><td>Health Check</td></tr>\n" +
            "                  <tr><td><span class=\"badge post\">POST</span></td><td><code>/api/read</code></td><td>Node lesen</td></tr>\n" +
            "                  <tr><td><span class=\"badge post\">POST</span></td><td><code>/api/write</code></td><td>Node schreiben</td></tr>\n" +
            "                  <tr><td><span class=\"badge post\">POST</span></td><td><code>/api/browse</code></td><td>Eine Ebene browsen</td></tr>\n" +
            "                  <tr><td><span class=\"badge post\">POST</span></td><td><code>/api/browse-tree</code></td><td>Teilbaum browsen</td></tr>\n" +
            "                  <tr><td><span class=\"badge get\">GET</span></td><td><code>/api/export</code></td><td>Digital Twin JSON exportieren</td></tr>\n" +
            "                  <tr><td><span class=\"badge get\">GET</span></td><td><code>/api/actions</code></td><td>Actions laden</td></tr>\n" +
            "                  <tr><td><span class=\"badge post\">POST</span></td><td><code>/api/actions</code></td><td>Action speichern</td></tr>\n" +
            "                  <tr><td><span class=\"badge post\">POST</span></td><td><code>/api/actions/test</code></td><td>Action testen</td></tr>\n" +
            "                  <tr><td><span class=\"badge get\">GET</span></td><td><code>/api/system-init</code></td><td>System Init Script laden</td></tr>\n" +
            "                  <tr><td><span class=\"badge post\">POST</span></td><td><code>/api/system-init</code></td><td>System Init Script speichern</td></tr>\n" +
            "                  <tr><td><span class=\"badge post\">POST</span></td><td><code>/api/system-init/run</code></td><td>System Init/RegLogin manuell ausführen</td></tr>\n" +
            "                  <tr><td><span class=\"badge get\">GET</span></td><td><code>/api/globals</code></td><td>Globale Variablen lesen</td></tr>\n" +
            "                  <tr><td><span class=\"badge post\">POST</span></td><td><code>/api/globals</code></td><td>Globale Variable setzen</td></tr>\n" +
            "                  <tr><td><span class=\"badge post\">POST</span></td><td><code>/api/script/snippet</code></td><td>JavaScript Codebausteine mit festen NodeIDs erzeugen</td></tr>\n" +
            "                </tbody></table>\n" +
            "              </div>\n" +
            "\n" +
            "              <h2>5b. Action-Ausführung</h2>\n" +
            "              <div class=\"card\">\n" +
            "                <p>Eine Action wird pro Action-Key <code>nodeId::actionName</code> nur einmal gleichzeitig ausgeführt. Wenn während der Ausführung derselben Action ein weiterer Trigger kommt, wird dieser übersprungen. Dadurch können sich Events derselben Action nicht mehr überholen. Unterschiedliche Actions laufen weiterhin parallel.</p>\n" +
            "              </div>\n" +
            "\n" +
            "              <h2>6. REST-Beispiele mit curl</h2>\n" +
            "              <div class=\"grid\">\n" +
            "                <div class=\"card\"><h3>Lesen</h3><pre><code>curl -X POST http://localhost:8081/api/read   -H \"Content-Type: application/json\"   -d '{\"nodeId\":\"ns=3;s=AirConditioner_1.Temperature\"}'</code></pre></div>\n" +
            "                <div class=\"card\"><h3>Schreiben</h3><pre><code>curl -X POST http://localhost:8081/api/write   -H \"Content-Type: application/json\"   -d '{\"nodeId\":\"ns=3;s=AirConditioner_1.ResultText\",\"value\":\"OK\"}'</code></pre></div>\n" +
            "                <div class=\"card\"><h3>RegLogin manuell starten</h3><pre><code>curl -X POST http://localhost:8081/api/system-init/run   -H \"Content-Type: application/json\"   -d '{\"reason\":\"manual-reglogin\",\"force\":true}'</code></pre></div>\n" +
            "                <div class=\"card\"><h3>Globals lesen</h3><pre><code>curl http://localhost:8081/api/globals</code></pre></div>\n" +
            "              </div>\n" +
            "\n" +
            "              <h2>7. Windows Service Wrapper</h2>\n" +
            "              <div class=\"card\">\n" +
            "                <p>Im Ordner <code>windows-service</code> liegen WinSW-Konfiguration und Batch-Dateien. WinSW erwartet EXE und XML nebeneinander. Die offizielle WinSW-Nutzung ist: EXE herunterladen/umbenennen, XML danebenlegen, dann <code>install</code> und <code>start</code> ausführen.</p>\n" +
            "                <pre><code>cd windows-service\n" +
            "install-service.bat\n" +
            "start-service.bat\n" +
            "status-service.bat</code></pre>\n" +
            "                <p class=\"note\">Der Service startet die Anwendung mit <code>java -jar opcua-gui-1.0.0.jar --service</code>. RegLogin läuft nach erfolgreichem OPC-Connect automatisch, wenn im System-Init-Script <code>runAfterConnect</code> aktiv ist.</p>\n" +
            "              </div>\n" +
            "\n" +
            "              <h2>8. EXE bauen</h2>\n" +
            "              <div class=\"card\">\n" +
            "                <pre><code>mvn -Pwindows-exe clean package -DskipTests\n" +
            "\n" +
            "# Ergebnis:\n" +
            "target/opcua-gui.exe</code></pre>\n" +
            "              </div>\n" +
            "            </main></body></html>\n";
    }

    /**
     * Produces the English variant by running three literal replacements over a freshly built
     * German page. String.replace substitutes every occurrence and returns the text unchanged when
     * a target is absent, so a mismatch raises no error. Only the html lang attribute, the title
     * and h1 text, and the header subtitle change. The navigation links, section headings, tables,
     * paragraphs and code samples stay in German. For example, "OPC UA Client Hilfe" appears
     * twice, in the title element and in the h1, and both become "OPC UA Client Help".
     */
    private String buildEnglishHelp() {
        // The first target includes the quotes, so it matches only the lang attribute on the html
        // element and not the "?lang=en" query in the navigation link, which has no quotes. The
        // "English" link therefore stays on the English page, and following it yields the same
        // page again. The replacements are independent of each other, so their order does not
        // affect the result.
        return buildGermanHelp()
            .replace("lang=\"de\"", "lang=\"en\"")
            .replace("OPC UA Client Hilfe", "OPC UA Client Help")
            .replace("REST API, Script-Beispiele, RegLogin, Globals, Windows-Service und EXE-Build",
                "REST API, script examples, RegLogin, globals, Windows service and EXE build");
    }
}
