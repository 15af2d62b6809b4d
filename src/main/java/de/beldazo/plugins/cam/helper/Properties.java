/*
 * Holds the state of one plugin call in a process-wide singleton that init fills at the start of
 * each call. The photo screen and the layout then read the callback, quality, debug flag and
 * language from it instead of receiving them. Only one call's state is held at a time, so a new
 * init replaces the result handler and drops the previous call's layout.
 */
package de.beldazo.plugins.cam.helper;

import de.beldazo.plugins.cam.ui.CamLayout;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;

/**
 * Holds the settings and references of the current call, so that the classes of the photo
 * process can reach them without passing them through every constructor.
 */
public class Properties
{
  private static final String PLUGIN_TAG = "P2FCAM_PLUGIN";
  private static Properties instance = null;

  private CordovaInterface cordova = null;
  private CordovaWebView webView = null;
  private CallbackContext callbackContext = null;
  private ResultHandler resultHandler = null;
  private CamLayout p2fCamLayout = null;
  /**
   * These defaults hold only until the first init.
   */
  private int quality = 75;
  private boolean isDebug = false;
  private String language = "en";

  private Properties()
  {
  }

  /**
   * Synchronized so that two threads asking at the same moment cannot create two instances.
   */
  public static synchronized Properties getInstance()
  {
    if (instance == null)
    {
      instance = new Properties();
    }
    return instance;
  }

  public static String getPluginTag()
  {
    return PLUGIN_TAG;
  }

  /**
   * Starts a new call: its results go to the given callback through a new result handler. The
   * layout of an earlier call is dropped.
   */
  public void init(CordovaInterface cordova, CordovaWebView webView, CallbackContext callbackContext, int quality, boolean isDebug, String language)
  {
    this.cordova = cordova;
    this.webView = webView;
    this.callbackContext = callbackContext;
    this.quality = quality;
    this.isDebug = isDebug;
    // CamLayout reads the language in its constructor, so init must come before a layout is built.
    this.language = language;
    // A fresh handler per call, so a screen registered for an earlier call is not closed by this
    // call's result.
    this.resultHandler = new ResultHandler(callbackContext);
    this.p2fCamLayout = null;
  }

  public CordovaInterface getCordova()
  {
    return cordova;
  }

  public CordovaWebView getWebView()
  {
    return webView;
  }

  public CallbackContext getCallbackContext()
  {
    return callbackContext;
  }

  public int getQuality()
  {
    return quality;
  }

  public boolean isDebug()
  {
    return isDebug;
  }

  public String getLanguage()
  {
    return language;
  }

  public ResultHandler getResultHandler()
  {
    return resultHandler;
  }

  public CamLayout getP2fCamLayout()
  {
    return p2fCamLayout;
  }

  public void setP2fCamLayout(CamLayout p2fCamLayout)
  {
    this.p2fCamLayout = p2fCamLayout;
  }
}
