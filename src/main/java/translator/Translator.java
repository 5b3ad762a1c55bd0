/*
 * Translates subtitle text in SRT layout block by block on a background thread and writes each
 * translated block back into a Swing text area. run splits the text on blank lines and peels each
 * block's counter and timestamp header off with a regex. It cleans and recapitalizes the remaining
 * text, then either posts it through a script-running HtmlUnit browser (spellType "1") or first
 * asks a search endpoint for spelling suggestions and posts with HttpURLConnection. The result is
 * reflowed and appended after its header, with the progress bar and window title tracking
 * progress. The UI controls stay disabled until the loop ends or shutdown stops the thread.
 */
package translator;

import com.gargoylesoftware.htmlunit.BrowserVersion;
import com.gargoylesoftware.htmlunit.BrowserVersionFeatures;
import com.gargoylesoftware.htmlunit.CookieManager;
import com.gargoylesoftware.htmlunit.HttpMethod;
import com.gargoylesoftware.htmlunit.NicelyResynchronizingAjaxController;
import com.gargoylesoftware.htmlunit.ProxyConfig;
import com.gargoylesoftware.htmlunit.SilentCssErrorHandler;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.WebRequest;
import com.gargoylesoftware.htmlunit.html.HtmlDivision;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.gargoylesoftware.htmlunit.html.HtmlSpan;
import io.github.geniot.jortho.SpellChecker;

import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;

import org.jsoup.Jsoup;
import org.jsoup.parser.Parser;

/**
 * Runs the whole translation in run, so the caller starts it as a thread and the Swing controls
 * passed in are updated from this worker thread.
 */
public class Translator extends Thread {
    
    private String originalText;
    private String fromLang;
    private String toLang;
    private String spellType;
    private JTextArea textArea;
    private JProgressBar progressBar;
    private JButton translateButton;
    private JCheckBoxMenuItem checkBoxMenu;
    private TrayIcon trayIcon;
    private JFrame mView;
    /**
     * Millisecond timestamps; elapsedTime is rebuilt after every finished block for the window
     * title.
     */
    private long startTime, endTime, elapsedTime;
    /**
     * True only when the HtmlUnit path already produced the final translation; false sends the
     * text through the second HTTP post further down.
     */
    private boolean bResult;
    /**
     * Formats an elapsed duration, not a clock time, so it is pinned to UTC.
     */
    private SimpleDateFormat dateFormat;

    //Retrieve proxy preferences
    Preferences prefs = Preferences.userNodeForPackage(getClass());
    
    /**
     * Carriage returns are stripped so that CRLF files still show the blank-line separators that
     * run splits on.
     */
    public Translator(String originalText, String fromLang, String toLang, JTextArea textArea, JProgressBar progressBar, JButton translateButton, JCheckBoxMenuItem checkBoxMenu, String spellType, TrayIcon trayIcon, JFrame mView) {
        
        this.originalText = originalText.replaceAll("\r", "");
        this.fromLang = fromLang;
        this.toLang = toLang;
        this.textArea = textArea;
        this.progressBar = progressBar;
        this.translateButton = translateButton;
        this.checkBoxMenu = checkBoxMenu;
        this.spellType = spellType;
        this.trayIcon = trayIcon;
        this.mView = mView;
    }
    
    /**
     * Stores only the text, languages and spell mode; every UI field stays null with this
     * constructor.
     */
    public Translator(String originalText, String fromLang, String toLang, String spellType) {
        
        this.originalText = originalText;
        this.fromLang = fromLang;
        this.toLang = toLang;
        this.spellType = spellType;
    }    
    
    @Override
    public void run() {

        // Reset once per run; in the non-"1" spell mode nothing sets it again, so that path always
        // does the second post.
        bResult = false;
        
        startTime = System.currentTimeMillis();
        dateFormat = new SimpleDateFormat("HH:mm:ss");
        // With UTC, new Date(83000) formats as 00:01:23 instead of being shifted by the local
        // offset; durations of a day or more wrap around.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        

        // Blocks a second translation from starting while this one runs; both controls are
        // re-enabled after the loop or in shutdown.
        translateButton.setEnabled(false);
        checkBoxMenu.setEnabled(false);
        
        // One element per SRT cue, e.g. "1\n00:00:01,000 --> 00:00:02,500\nHi\n\n2\n..." yields
        // two blocks.
        String[] txtSplit = originalText.split("\n\n");

        //proxy
        Proxy prxProxy = null;
        // The proxy is on only when the stored flag is "1" (default "2"); a stored socksProxy of
        // "1" picks SOCKS, anything else HTTP. A non-numeric stored port makes parseInt throw
        // here, outside the per-block try, which ends run before any block is done.
        if (prefs.get("useProxy", "2").equals("1")) {
            SocketAddress addr = new InetSocketAddress(prefs.get("proxyHost", "127.0.0.1"), Integer.parseInt(prefs.get("proxyPort", "9050")));
            prxProxy = new Proxy(prefs.get("socksProxy", "1").equals("1") ? Proxy.Type.SOCKS : Proxy.Type.HTTP, addr);
        }        
        // Each block has its own try, so a failure appends the exception text and the loop goes on
        // to the next block.
        for (int g = 0; g < txtSplit.length; g++) {
        
            try {

                String xmlText = "";
                String page_res = "";
                
                //SRT split
                String nl = "\\\n";
                String sp = "[ \\t]*";
                // Matches the cue header: counter, newline, start time with a one- or two-digit
                // hour, the arrow, end time, an optional lazily matched "X1:" suffix, and the
                // closing newline, e.g. "12\n00:01:02,003 --> 00:01:04,500\n". The captured groups
                // are not read; only the match bounds are used.
                Pattern pat = Pattern.compile("(?s)(\\d+)" + sp + nl + "(\\d{1,2}):(\\d\\d):(\\d\\d),(\\d\\d\\d)" + sp + "-->" + sp + "(\\d\\d):(\\d\\d):(\\d\\d),(\\d\\d\\d)" + sp + "(X1:\\d.*?)??" + nl, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.UNICODE_CASE);
                Matcher mat = pat.matcher(txtSplit[g]);
                // The find result is not checked, so a block without a header makes start() throw
                // IllegalStateException, which the catch below turns into an error line.
                mat.find();
                int iStart = mat.start();
                int iEnd = mat.end();
                // The header keeps its trailing newline, so the translation can be appended right
                // after it.
                String sCounterANDTimeStamp = txtSplit[g].substring(iStart, iEnd);
                String sSubtitleTextOnly = txtSplit[g].substring(iEnd, txtSplit[g].length());

                //Get Mozilla HtmlUnit                
                String applicationName = "Netscape";
                String applicationVersion = "5.0 (Windows)";
                String userAgent = "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:22.0) Gecko/20130310 Firefox/22.0";
                int browserVersionNumeric = 17;
                // Reports the given browser identity strings while taking every feature flag from
                // HtmlUnit's FIREFOX_10 profile.
                BrowserVersion browser = new BrowserVersion(applicationName, applicationVersion, userAgent, browserVersionNumeric) { 
                    
                    static final long serialVersionUID = 1710447645687634671L;

                    @Override
                    public boolean hasFeature(BrowserVersionFeatures property) { 
                        return BrowserVersion.FIREFOX_10.hasFeature(property);
                    }
                };
                
                // A fresh client per block, so cookies and page state are not carried between
                // blocks on this path.
                WebClient webClient = new WebClient(browser);
               
                //Proxy
                if (prefs.get("useProxy", "2").equals("1")) {
     
                    // The same stored proxy settings as above; the last argument is true when
                    // SOCKS is chosen.
                    ProxyConfig prx = new ProxyConfig(prefs.get("proxyHost", "127.0.0.1"), Integer.parseInt(prefs.get("proxyPort", "9050")), prefs.get("socksProxy", "1").equals("1"));
                    webClient.setProxyConfig(prx);
                }                   
                //No newlines or special Characters in the input                  
                String txtorig = sSubtitleTextOnly.replaceAll("\\<.*?\\>", "").replaceAll("\\*", "").replaceAll("\"", "").replaceAll("\\\\", "");
                String srcLang = fromLang;
                String trgLang = toLang;
                String ienc = "UTF-8";
                String oenc = "UTF-8";
                String subtitle_trn = "";
                // A single space, used as the separator in every rebuild below.
                String iSpace = new String(" ".getBytes(), "UTF-8");
                HttpURLConnection urlConnection = null;
        
                //format input
                txtorig = java.text.Normalizer.normalize(txtorig, java.text.Normalizer.Form.NFC);            
                // Whitespace runs, line breaks included, collapse to one space, so a two-line cue
                // becomes one line; "..." becomes ".".
                txtorig = txtorig.replaceAll("\\s+", iSpace).replaceAll("\\.\\.\\.", "\\.").replaceAll("\n", iSpace).replaceAll("\r", iSpace);
                // Spaces after . ! ? - are removed so the next letter directly follows a delimiter
                // for capitalizeFully.
                txtorig = txtorig.replaceAll("\\." + iSpace, "\\.").replaceAll("\\!" + iSpace, "\\!").replaceAll("\\?" + iSpace, "\\?").replaceAll("\\-" + iSpace, "\\-");
                // capitalizeFully lowercases everything and then uppercases the first letter and
                // each letter right after a delimiter; spaces are not delimiters. Trace: "hello.
                // HOW are you" → "hello.HOW are you" → "Hello.How are you".
                txtorig = org.apache.commons.lang3.text.WordUtils.capitalizeFully(txtorig, new char[] {'.', '!', '?', '-', ':'});
                // Puts a space back after each delimiter and trims the end, so the trace ends as
                // "Hello. How are you"; a word like "well-known" comes out as "Well- Known".
                txtorig = txtorig.replaceAll("\\.", "\\." + iSpace).replaceAll("\\!", "\\!" + iSpace).replaceAll("\\?", "\\?" + iSpace).replaceAll("\\-", "\\-" + iSpace).replaceAll("\\s+$", "");
                // For these right-to-left language codes the punctuation check is at the start of
                // the text; for all others a "." is appended when no final punctuation exists,
                // e.g. "Hello" becomes "Hello.".
                if (srcLang.equals("ar") || srcLang.equals("iw") || srcLang.equals("yi") || srcLang.equals("fa") || srcLang.equals("ur")) {
                  
                    if (!txtorig.startsWith(".") && !txtorig.startsWith("!") && !txtorig.startsWith("?") && !txtorig.startsWith(",") && !txtorig.startsWith(":") && !txtorig.startsWith("-")) {
                        txtorig = "." + txtorig;
                    }
                } else {

                    if (!txtorig.endsWith(".") && !txtorig.endsWith("!") && !txtorig.endsWith("?") && !txtorig.endsWith(",") && !txtorig.endsWith(":") && !txtorig.endsWith("-")) {
                        txtorig = txtorig + ".";
                    }
                }             
  
                // Mode "1" loads the translation page in HtmlUnit and lets its scripts produce
                // both the result and any spelling correction.
                if (spellType.equals("1")) {          
                    
                    // A 60-second timeout; script errors and failing status codes are not thrown,
                    // so a partial page is still inspected.
                    webClient.setTimeout(60000);
                    webClient.setJavaScriptEnabled(true);
                    webClient.setCssEnabled(false);                      
                    webClient.setRedirectEnabled(false);
                    webClient.setThrowExceptionOnFailingStatusCode(false);
                    webClient.setPrintContentOnFailingStatusCode(false);
                    webClient.setThrowExceptionOnScriptError(false);
                    webClient.setUseInsecureSSL(false);
                    webClient.setPopupBlockerEnabled(false);
                    webClient.setCssErrorHandler(new SilentCssErrorHandler());
                    webClient.setAjaxController(new NicelyResynchronizingAjaxController());
        
                    //load requestSettings for the webClient
                    WebRequest requestSettings = new WebRequest(new URL("http://translate.google.com"), HttpMethod.POST);
                    requestSettings.setAdditionalHeader("Content-Type", "application/x-www-form-urlencoded");
                    requestSettings.setAdditionalHeader("Accept-Encoding", "gzip, x-gzip");
                    // Form fields with langpair as "source|target", e.g. "en|fr"; only the text is
                    // URL-encoded.
                    String bodyXML = "hl=en&ie=" + ienc + "&oe=" + oenc + "&submit=Translate&langpair=" + srcLang.trim() + "|" + trgLang.trim() + "&text=" + URLEncoder.encode(txtorig, ienc);                
                    requestSettings.setRequestBody(bodyXML);
                    CookieManager cm = new CookieManager();
                    webClient.setCookieManager(cm);
                    webClient.getCookieManager().setCookiesEnabled(true);
                    HtmlPage page2 = webClient.getPage(requestSettings);
                                    
                    // HtmlUnit throws ElementNotFoundException when either id is missing, which
                    // ends up in this block's catch.
                    HtmlDivision div = page2.getHtmlElementById("spelling-correction");
                    HtmlSpan span_res = page2.getHtmlElementById("result_box");
                    int p = 0;
        
                    // Wait for JavaScript to execute
                    int i;
                    // Up to 20 rounds: each waits for background scripts starting within 250 ms,
                    // and the returned count of still-pending jobs being 0 ends the wait.
                    // Otherwise it shows the correction div and sleeps 250 ms, for at most about
                    // 10 seconds in all.
                    for(i = 0; i < 20; i++) {  // (number of iterations just a safeguard if something goes wrong)
       
                        p = webClient.waitForBackgroundJavaScriptStartingBefore(250);
                        if (p == 0) {
            
                            break;
                        }
                        
                        // wait needs the monitor of page2, otherwise it throws
                        // IllegalMonitorStateException.
                        synchronized(page2) {
                
                            div.setAttribute("style", "display:block;");
                            page2.wait(250); 
                        }
                    }
                
                    // Serialized only after the wait so that script-written content is included.
                    String span_txt = span_res.asXml();
                    String div_txt = div.asXml();

                    //Decode input
                    org.jsoup.nodes.Document doc_in_orig = org.jsoup.Jsoup.parseBodyFragment(div_txt);
                    org.jsoup.nodes.Element body_in_orig = doc_in_orig.body();
                    String ht = body_in_orig.text();
        
                    // A "Did you mean: " correction replaces the input with the suggested text and
                    // leaves bResult false, so the corrected text is translated by the post below.
                    int ck = ht.indexOf("Did you mean: ");
                    if (!ht.equals("") && ck > -1) {
            
                        
                        txtorig = ht.replaceFirst("Did you mean: ", "");
                        bResult = false;                        
                            
                    } else {
                        
                        //Decode result                   
                        org.jsoup.nodes.Document doc_res = Jsoup.parseBodyFragment(span_txt);
                        org.jsoup.nodes.Element body_res = doc_res.body();
                        txtorig = body_res.text();
                        bResult = true;
                    }
                } else {

                    // In the other mode, Greek source text skips the suggestion lookup and goes to
                    // the post unchanged.
                    if (!srcLang.equals("el")) {
            
                        //load spell check service
                        //no spellcheck for greek  
                        
                        String bodyXML = "http://www.google.com/search?q=" + URLEncoder.encode(txtorig, ienc) + "&hl=" + srcLang + "&output=xml&ie=" + ienc + "&oe=" + oenc + "&client=google-csbe&cx=YOUR_CSE_ID";
                        URL urlXML = new URL(bodyXML);

                        // prxProxy is non-null exactly when this same flag is "1".
                        URLConnection urlConnectionXML = prefs.get("useProxy", "2").equals("1") ? urlXML.openConnection(prxProxy) : urlXML.openConnection();
                        urlConnectionXML.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        urlConnectionXML.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.0; en; rv:1.8.1.16) Gecko/20080702 Firefox/2.0.0.16");
                        urlConnectionXML.setRequestProperty("Accept-Encoding", "gzip, x-gzip");
                        urlConnectionXML.setUseCaches(false);
                        urlConnectionXML.setDoInput(true);
                        urlConnectionXML.setDoOutput(true);

                        // Reading the encoding opens the connection and fetches the response
                        // headers.
                        String contentEncodingXML = urlConnectionXML.getContentEncoding();
                        InputStream inStreamXML = urlConnectionXML.getInputStream();
        
                        // gzip was requested in Accept-Encoding and URLConnection does not unpack
                        // it, so the stream is wrapped by hand.
                        if (contentEncodingXML != null && contentEncodingXML.indexOf("gzip") != -1) {
            
                            inStreamXML = new java.util.zip.GZIPInputStream(inStreamXML);
                        }
        
                        BufferedReader rdXML = new BufferedReader(new InputStreamReader(inStreamXML, oenc));
                        String lineXML = "";
                        String pageXML = "";
        
                        // Lines are trimmed and joined without separators, so text broken across
                        // lines loses the space between them.
                        while ((lineXML = rdXML.readLine()) != null) {
            
                            //Process page            
                            pageXML += lineXML.trim();
                        }
        
                        rdXML.close();
        
                        org.jsoup.nodes.Document docXML = Jsoup.parse(pageXML, "", Parser.xmlParser());
            
                        // Each suggestion overwrites txtorig, so the last one wins; with none the
                        // text stays as it was.
                        for (org.jsoup.nodes.Element body_out_XML: docXML.select("suggestion")) {
                
                
                            xmlText = body_out_XML.text();

                            //Decode result
                            xmlText = xmlText.replaceAll("\\<.*?\\>", "");
                            txtorig = xmlText;                
                        }
                    }                  
                }  
                
                if (!bResult) {
                    
                    //Cookies
                    java.net.CookieManager manager = new java.net.CookieManager();        
                    manager.setCookiePolicy(java.net.CookiePolicy.ACCEPT_ALL);
                    CookieHandler.setDefault(manager);
        
                    //Decode input
                    org.jsoup.nodes.Document doc_in = org.jsoup.Jsoup.parseBodyFragment(txtorig);
                    org.jsoup.nodes.Element body_in = doc_in.body();
                    String html_in = body_in.text();
        
                    //load for the urlConnection
                    String body = "hl=en&ie=" + ienc + "&oe=" + oenc + "&submit=Translate&langpair=" + srcLang.trim() + "|" + trgLang.trim() + "&text=" + URLEncoder.encode(html_in, ienc);
                    URL url = new URL("http://translate.google.com");
                    //Proxy
                    urlConnection = prefs.get("useProxy", "2").equals("1") ? (HttpURLConnection) url.openConnection(prxProxy) : (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.0; en; rv:1.8.1.16) Gecko/20080702 Firefox/2.0.0.16");
                    urlConnection.setRequestProperty("Accept-Encoding", "gzip, x-gzip");
                    // The body is URL-encoded ASCII, so its char count equals its byte count.
                    urlConnection.setRequestProperty("Content-Length", "" + body.length());
                    // This static setting turns off redirect following for every HttpURLConnection
                    // in the JVM.
                    HttpURLConnection.setFollowRedirects(false);
                    urlConnection.setUseCaches(false);
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);
        
                    //Submit form
                    OutputStreamWriter wr = new OutputStreamWriter(urlConnection.getOutputStream());
                    wr.write(body);
                    wr.flush();
        
                    //Retrieve result
                    String contentEncoding = urlConnection.getContentEncoding();
                    InputStream inStream = urlConnection.getInputStream();
        
                    if (contentEncoding != null && contentEncoding.indexOf("gzip") != -1) {
            
                        inStream = new java.util.zip.GZIPInputStream(inStream);
                    }
        
                    BufferedReader rd = new BufferedReader(new InputStreamReader(inStream, oenc));
                    String line_org = "";
                    String page = "";
        
                    while ((line_org = rd.readLine()) != null) {
            
                        page += line_org.trim();  
                    }
                
                    // The writer stays open until the response is fully read, then all three
                    // resources are released.
                    wr.close();
                    rd.close();
                    urlConnection.disconnect();
                
                    //Decode result
                    org.jsoup.nodes.Document doc = org.jsoup.Jsoup.parse(page);
                    // jsoup returns null when the id is absent, so text() throws and the block
                    // fails into the catch.
                    org.jsoup.nodes.Element page_ext = doc.getElementById("result_box");
                    String page_dec = page_ext.text();
                    // Tightens spacing around markup characters, e.g. "</ b >" toward "</b>",
                    // before a second parse reduces any markup to plain text.
                    page_dec = page_dec.replaceAll("> <", "><");
                    page_dec = page_dec.replaceAll(" ;", ";");
                    page_dec = page_dec.replaceAll("</ ", "</");
                    page_dec = page_dec.replaceAll(" =", "=");
                    page_dec = page_dec.replaceAll("= ", "=");
                    page_dec = page_dec.replaceAll("\\s+", iSpace);
                    org.jsoup.nodes.Document doc_out = org.jsoup.Jsoup.parseBodyFragment(page_dec);
                    org.jsoup.nodes.Element body_out = doc_out.body();
                    page_res = body_out.text();
                } else {
                    
                    // The HtmlUnit result is used directly, with no second post.
                    page_res = txtorig;
                }                        
                
                // An encode/decode round trip in UTF-8, which turns any unpaired surrogate into
                // '?'.
                page_res = new String(page_res.getBytes(oenc), oenc);
                // Trims and drops straight quotes and guillemets; "--" becomes "-".
                page_res = page_res.replaceAll("^\\s+", "").replaceAll("\\s+$", "").replaceAll("\"", "").replaceAll("«", "").replaceAll("»", "").replaceAll("\\-\\-", "\\-");
                // Removes the space before punctuation, e.g. "Oui , bien !" becomes "Oui, bien!"
                // after the next line.
                page_res = page_res.replaceAll(iSpace + "\\.", "\\.").replaceAll(iSpace + "\\,", "\\,");   
                page_res = page_res.replaceAll("\\s+", iSpace).replaceAll(iSpace + "\\!", "\\!").replaceAll(iSpace + "\\?", "\\?");
                subtitle_trn = page_res;       

                // Breaks the line once, at the first ". ", when that is past index 2 and not at
                // the very end: "Yes. Come here." becomes "Yes.\nCome here.", while "No. Go."
                // (index 2) stays whole.
                if (subtitle_trn.indexOf(". ") > 2 && subtitle_trn.indexOf(". ") < subtitle_trn.length()-2) {

                    subtitle_trn = subtitle_trn.substring(0, subtitle_trn.indexOf(". ")+1)+"\n"+subtitle_trn.substring(subtitle_trn.indexOf(". ")+2, subtitle_trn.length());
                }

                // The same single break for "! ", applied to the already split text.
                if (subtitle_trn.indexOf("! ") > 2 && subtitle_trn.indexOf("! ") < subtitle_trn.length()-2) {

                    subtitle_trn = subtitle_trn.substring(0, subtitle_trn.indexOf("! ")+1)+"\n"+subtitle_trn.substring(subtitle_trn.indexOf("! ")+2, subtitle_trn.length());
                }

                // The same single break for "? ", so a block gets at most three break points from
                // these checks.
                if (subtitle_trn.indexOf("? ") > 2 && subtitle_trn.indexOf("? ") < subtitle_trn.length()-2) {

                    subtitle_trn = subtitle_trn.substring(0, subtitle_trn.indexOf("? ")+1)+"\n"+subtitle_trn.substring(subtitle_trn.indexOf("? ")+2, subtitle_trn.length());
                }                    

                String[] lnTxt = subtitle_trn.split("\n");
                subtitle_trn = "";

                for (int v = 0; v < lnTxt.length; v++) {

                    // Drops a leading ", " or ". " left at the start of a line by the translation.
                    if (lnTxt[v].indexOf(", ") == 0) {

                        lnTxt[v] = lnTxt[v].substring(lnTxt[v].indexOf(", ")+2, lnTxt[v].length());
                    }

                    if (lnTxt[v].indexOf(". ") == 0) {

                        lnTxt[v] = lnTxt[v].substring(lnTxt[v].indexOf(". ")+2, lnTxt[v].length());
                    }
                
                    // Wraps at 38 columns; WordUtils.wrap without a separator argument uses the
                    // system line separator and does not split words longer than 38.
                    lnTxt[v] = org.apache.commons.lang3.text.WordUtils.wrap(lnTxt[v], 38);
                    // Joins the lines with "\n", with no newline before the first one.
                    subtitle_trn = subtitle_trn + (subtitle_trn.equals("") ? lnTxt[v] : "\n" + lnTxt[v]);
                }

                subtitle_trn = java.text.Normalizer.normalize(subtitle_trn, java.text.Normalizer.Form.NFC);
                // The first block replaces whatever the text area held; later blocks append. If
                // block 0 fails, its error line is appended to the old content instead.
                if (g == 0) {
                
                    textArea.setText(sCounterANDTimeStamp + subtitle_trn + "\n\n"); 
                } else {

                    textArea.append(sCounterANDTimeStamp + subtitle_trn + "\n\n");
                }
                
                // Moving the caret to the end keeps the newest block in view.
                textArea.setCaretPosition(textArea.getDocument().getLength());
                // Progress counts finished blocks out of the total, e.g. 3 of 10 after g = 2.
                progressBar.setMaximum(txtSplit.length);
                progressBar.setValue(g+1);
                progressBar.setStringPainted(true);
                endTime = System.currentTimeMillis();
                elapsedTime = endTime - startTime;
                mView.setTitle("SRT Translator - elapsed time: " + dateFormat.format(new Date(elapsedTime)));             
            } catch (Exception ex) {
        
                // The exception text takes the place of the failed block, and its header is not
                // written.
                textArea.append(ex.toString() + "\n");
            }
        } //for loop ends
        
        // Same reset as in shutdown: the progress bar is cleared and the controls disabled at the
        // start are enabled again.
        progressBar.setValue(0);
        progressBar.setStringPainted(false);
        translateButton.setEnabled(true);
        checkBoxMenu.setEnabled(true);
        
        // JOrtho auto spell checking is turned back on for the output only when the menu item is
        // checked.
        if (checkBoxMenu.isSelected()) {
            
            SpellChecker.enableAutoSpell(textArea, true);
        }
        
        // The tray message is shown only where the platform supports a system tray.
        if(SystemTray.isSupported()){
            //display message at the end of the translation

            trayIcon.displayMessage("The translation was completed", "at 100%", TrayIcon.MessageType.INFO);
        } 
    }
    
    /**
     * Halts the worker with Thread.stop and restores the same UI state as the end of run, without
     * the tray message.
     */
    public void shutdown() {

        stop();
        progressBar.setValue(0);
        progressBar.setStringPainted(false);
        translateButton.setEnabled(true);
        checkBoxMenu.setEnabled(true);
        
        if (checkBoxMenu.isSelected()) {
            
            SpellChecker.enableAutoSpell(textArea, true);
        }
    }    
}
