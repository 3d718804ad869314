/*
 * Declares a DeviceService for a TV family that is found over mDNS and carries a fixed catalog of
 * launchable apps. discoveryFilter() names the service type that discovery searches for, and
 * createAppList() builds the catalog once for all instances. The public constructor passes the
 * description and config to the base class, while a protected no-argument one passes null instead.
 */
package adb.connection;

import com.connectsdk.discovery.DiscoveryFilter;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;

import java.util.ArrayList;
import java.util.List;

import capability.MediaControl;
import capability.TextInputControl;
import capability.TextInputControl2;

public class VizioService extends DeviceService
    implements capability.Launcher, capability.PowerControl, capability.KeyControl, TextInputControl, TextInputControl2, MediaControl {

  /**
   * Static, built once at class load and shared by all instances.
   */
  private static final List<core.AppInfo> apps = createAppList();
  public static DiscoveryFilter discoveryFilter() {

    // The service id and mDNS service type that discovery uses to recognise these devices.
    return new DiscoveryFilter("Vizio", "_viziocast._tcp.local.");
  }

  /**
   * Each entry is built from a first string, a number, a name and a package name. Some entries add
   * an extra string before the package, either a URL or a JSON text. The first string is not
   * unique in this list: "1", "4" and "21" each appear twice, so that value alone does not
   * identify an entry.
   */
  private static List<core.AppInfo> createAppList() {
    List<core.AppInfo> ret = new ArrayList<>();

    ret.add(new core.AppInfo("1",5,"YouTubeTV","com.google.android.youtube"));
    ret.add(new core.AppInfo("1",3,"Netflix","com.netflix.ninja"));
    ret.add(new core.AppInfo("4",3,"Apple TV","com.apple.atve.sony.appletv"));
    ret.add(new core.AppInfo("58",2,"Pandora","com.pandora.android"));
    ret.add(new core.AppInfo("4",2,"Prime Video","com.amazon.avod.thirdpartyclient"));
    ret.add(new core.AppInfo("3",2,"Hulu","com.hulu.plus"));
    ret.add(new core.AppInfo("E6F74C01",0,"Pluto TV","tv.pluto.android"));
    ret.add(new core.AppInfo("5",2,"Crackle","com.gotv.crackle.handset"));
    ret.add(new core.AppInfo("10",2,"NBC", "com.nbcuni.nbc"));
    ret.add(new core.AppInfo("9",2,"Plex","com.plexapp.android"));
    ret.add(new core.AppInfo("34",2,"DAZN","com.dazn"));
    ret.add(new core.AppInfo("75",4,"Disney+","https://cd-dmgz.bamgrid.com/bbd/vizio_tv/index.html", "com.disney.disneyplus"));
    ret.add(new core.AppInfo("22",2,"WatchFree","com.vizio.vue.launcher"));
    ret.add(new core.AppInfo("21",2,"Vudu","https://my.vudu.com/castReceiver/index.html?launch-source=app-icon", "air.com.vudu.air.DownloaderTablet"));
    ret.add(new core.AppInfo("72",2,"Wu Tang","com.goldenmedia.wutang"));
    ret.add(new core.AppInfo("6",2,"iHeartRadio","com.clearchannel.iheartradio.controller"));
    ret.add(new core.AppInfo("36E1EA1F",0,"XUMO","{\"CAST_NAMESPACE\":\"urn:x-cast:com.google.cast.media\",\"CAST_MESSAGE\":{\"type\":\"LOAD\",\"media\":{},\"autoplay\":true,\"currentTime\":0,\"customData\":{}}}", "com.xumo.xumo"));
    ret.add(new core.AppInfo("898AF734",0,"Haystack TV","{\"CAST_NAMESPACE\":\"urn:x-cast:com.google.cast.media\",\"CAST_MESSAGE\":{\"type\":\"LOAD\",\"media\":{},\"autoplay\":true,\"currentTime\":0,\"customData\":{\"platform\":\"sctv\"}}}", "com.haystack.android"));
    ret.add(new core.AppInfo("57",2,"Love Destination","com.thelovedestination.ott"));
    ret.add(new core.AppInfo("42",2, "CBS News", "com.treemolabs.apps.cbsnews"));
    ret.add(new core.AppInfo("41",2,"Redbox","com.redbox.android.activity"));
    ret.add(new core.AppInfo("39",2,"FitFusion Workouts","tv.vhx.fitfusion"));
    ret.add(new core.AppInfo("37",2,"CBS All Access","com.cbs.ott"));
    ret.add(new core.AppInfo("36",2,"Flixfling","com.flixfling"));
    ret.add(new core.AppInfo("27",2,"AsianCrush","com.dmr.asiancrush"));
    ret.add(new core.AppInfo("24",2, "FilmRise", "com.recipe.filmrise"));
    ret.add(new core.AppInfo("21",2,"ToonGoggles","com.toongoggles.a"));
    ret.add(new core.AppInfo("18",2,"ConTV","com.jtv.contv"));
    ret.add(new core.AppInfo("16",2,"Dove Channel","com.jtv.dovechannel"));
    ret.add(new core.AppInfo("15",2,"Newsy","com.newsy"));
    ret.add(new core.AppInfo("12",2,"CuriosityStream","com.curiosity.curiositystream"));
    return ret;
  }

  /**
   * Passes only null to the one-argument base constructor, unlike the public constructor below,
   * which passes both description and config.
   */
  protected VizioService() {
    super(null);
  }

  /** Called by discovery for each Vizio found. */
  public VizioService(ServiceDescription serviceDescription, ServiceConfig serviceConfig) {
    super(serviceDescription, serviceConfig);
  }
}
