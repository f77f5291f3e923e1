/*
 * Holds static web endpoint settings and an asset name mapper. initUrls builds the register,
 * ranking, score, sample, home and save URLs from a fixed jar URL; they stay null until it runs.
 * The save URL can point elsewhere through a system property, and the home URL is finally chosen
 * by language.
 */
package ralrarex.urls;

import ralrarex.android.util.TextTable;
import ralrarex.android.util.StringUtil;

public final class UrlConfig
{
  public static boolean enabled = true;
  public static int mode = 1;
  public static String carrier = "NULLGWDOCOMO";
  public static boolean debug = false;
  public static boolean verbose = false;
  public static int sessionId;
  public static int pageId;
  public static int styleId;
  public static int screenSize;
  public static int screenType;
  public static int userId;
  public static String registerUrl;
  public static String rankingUrl;
  public static String registerScoreUrl;
  public static String getScoreUrl;
  public static String sampleUrl;
  public static String homeUrl;
  public static String menuUrl;
  public static String serverUrl;
  public static String jarUrl;
  private static boolean[] cache = null;
  
  public static String toResourceName(String name)
  {
    // Maps asset extensions, so "title.gif" becomes "title.png" and "theme.mld" becomes
    // "theme.ogg".
    String s = StringUtil.replaceAll(name, ".gif", ".png");
    s = StringUtil.replaceAll(s, ".mld", ".ogg");
    return s;
  }
  
  public static void initUrls()
  {
    int pos = "magazine_android_enL".indexOf('_');
    if (pos != -1) {
      "magazine_android_enL".substring(0, pos);
    }
    jarUrl = "http://games.example/j7hjT4ua/gm96/magazine_android_enL.jar";
    String baseUrl = jarUrl.substring(0, jarUrl.lastIndexOf('/') + 1);
    String rootUrl = baseUrl.substring(0, baseUrl.indexOf("/", 7)) + "/";
    String url = "" + baseUrl;
    registerUrl = (url + "regist.php?uid=1&sid=PL91&pid=96");
    rankingUrl = (url + "ranking.php?uid=1&sid=PL91&pid=96");
    registerScoreUrl = (url + "regist_score.php?uid=1&sid=PL91&pid=96");
    getScoreUrl = (url + "get_score.php?uid=1&sid=PL91&pid=96");
    sampleUrl = (baseUrl + "903/");
    homeUrl = (rootUrl + "?uid=1&sid=PL91&from=gm96");
    // The system property magazine.saveServer (a base URL such as http://127.0.0.1:8780/) points
    // the save transfer at another server; tests and local runs use it to stay on this machine.
    String saveServer = System.getProperty("magazine.saveServer");
    serverUrl = ((saveServer != null ? saveServer : baseUrl) + "save.php?uid=1&sid=PL91&pid=96");
    
    jarUrl = "http://games.example/j7hjT4ua/gm96/magazine_android_enL.jar";
    
    // This assignment replaces the homeUrl built above with a fixed address chosen by
    // TextTable.isJapanese().
    homeUrl = TextTable.isJapanese() ? "http://games.example/android/?pid=96&from=on50" : "http://games.example/android/en/?pid=96&from=on50";
  }
}
