/*
 * Translates an icon name into an emoji string with one switch on the name's String.hashCode,
 * where each case checks the exact name with equals again before returning. Several names share
 * one emoji, so a result cannot be traced back to a single name. Matching is exact and
 * case-sensitive, so "Star" or the empty string, whose hash 0 has no label, gets the default. No
 * state is kept, so a given name always yields the same string.
 */
package app.ui;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.internal.Intrinsics;

/**
 * Maps icon names to emoji strings; unknown names map to a star.
 */
public final class IconEmoji {
  
  /**
   * Each return is a string literal, so the result is never null.
   */
  @NotNull
  public static final String emojiFor(@NotNull String name) {
    // Runs before hashCode, so a null name fails here and not inside the switch.
    Intrinsics.checkNotNullParameter(name, "name");

    // Each case label must equal the exact hashCode of the string in its equals test; a mistyped
    // label never matches, and that name then quietly gets the star. Two names with the same hash
    // must share one case holding both equals tests, because Java rejects duplicate labels.
    switch (name.hashCode()) {
      // Hash arithmetic wraps within a 32-bit int, which is why longer names such as this one land
      // on negative labels; format_paint, palette and color_lens all return the same palette
      // emoji.
      case -2031993322: // format_paint
        // The equals test guards against other strings that happen to share this hash; on a
        // mismatch, break leads to the star.
        if (name.equals("format_paint")) {
          return "🎨";
        }
        break;
      case -2011803249: // camera_alt
        if (name.equals("camera_alt")) {
          return "📷";
        }
        break;
      case -2010563059: // nightlight_round
        if (name.equals("nightlight_round")) {
          return "🌙";
        }
        break;
      // attach_money and account_balance_wallet return the identical card emoji.
      case -1827476922: // attach_money
        if (name.equals("attach_money")) {
          return "💳";
        }
        break;
      // restaurant and restaurant_menu return the same plate emoji.
      case -1772467395: // restaurant
        if (name.equals("restaurant")) {
          return "🍽️";
        }
        break;
      // analytics and trending_up share one chart emoji, while trending_down has its own.
      case -1693017210: // analytics
        if (name.equals("analytics")) {
          return "📈";
        }
        break;
      case -1648893033: // shopping_cart
        if (name.equals("shopping_cart")) {
          return "🛒";
        }
        break;
      // language returns a different globe from the one shared by public, translate and
      // travel_explore.
      case -1613589672: // language
        if (name.equals("language")) {
          return "🌐";
        }
        break;
      case -1575200660: // directions_bike
        if (name.equals("directions_bike")) {
          return "🚴";
        }
        break;
      case -1574582700: // directions_walk
        if (name.equals("directions_walk")) {
          return "🚶";
        }
        break;
      case -1553336092: // cleaning_services
        if (name.equals("cleaning_services")) {
          return "🧹";
        }
        break;
      case -1527291447: // menu_book
        if (name.equals("menu_book")) {
          return "📖";
        }
        break;
      // backup and download both return the disk emoji, whereas cloud_download returns a separate
      // inbox emoji.
      case -1396673086: // backup
        if (name.equals("backup")) {
          return "💾";
        }
        break;
      case -1367891150: // emoji_events
        if (name.equals("emoji_events")) {
          return "🏆";
        }
        break;
      // explore and zoom_in share one magnifier; zoom_out returns a different magnifier.
      case -1309148525: // explore
        if (name.equals("explore")) {
          return "🔍";
        }
        break;
      case -1271823248: // flight
        if (name.equals("flight")) {
          return "✈️";
        }
        break;
      case -1217273832: // hiking
        if (name.equals("hiking")) {
          return "🥾";
        }
        break;
      case -1159593695: // restaurant_menu
        if (name.equals("restaurant_menu")) {
          return "🍽️";
        }
        break;
      case -991716523: // person
        if (name.equals("person")) {
          return "👤";
        }
        break;
      case -982462475: // trending_up
        if (name.equals("trending_up")) {
          return "📈";
        }
        break;
      // public, translate and travel_explore all return the same globe emoji.
      case -977423767: // public
        if (name.equals("public")) {
          return "🌍";
        }
        break;
      case -925677868: // rocket
        if (name.equals("rocket")) {
          return "🚀";
        }
        break;
      case -907977868: // school
        if (name.equals("school")) {
          return "🎓";
        }
        break;
      case -880905839: // target
        if (name.equals("target")) {
          return "🎯";
        }
        break;
      // upload, send and cloud_upload all return the same outbox emoji.
      case -838595071: // upload
        if (name.equals("upload")) {
          return "📤";
        }
        break;
      case -798910853: // palette
        if (name.equals("palette")) {
          return "🎨";
        }
        break;
      case -780170804: // music_note
        if (name.equals("music_note")) {
          return "🎵";
        }
        break;
      case -770657283: // health_and_safety
        if (name.equals("health_and_safety")) {
          return "🛡️";
        }
        break;
      case -760250730: // phone_iphone
        if (name.equals("phone_iphone")) {
          return "📱";
        }
        break;
      // schedule and alarm return the same clock.
      case -697920873: // schedule
        if (name.equals("schedule")) {
          return "⏰";
        }
        break;
      // computer and code both return the laptop emoji.
      case -599163109: // computer
        if (name.equals("computer")) {
          return "💻";
        }
        break;
      case -494643442: // account_balance_wallet
        if (name.equals("account_balance_wallet")) {
          return "💳";
        }
        break;
      case -385578909: // self_improvement
        if (name.equals("self_improvement")) {
          return "🧘";
        }
        break;
      case -377054233: // check_circle
        if (name.equals("check_circle")) {
          return "✅";
        }
        break;
      case -231495986: // bedtime
        if (name.equals("bedtime")) {
          return "😴";
        }
        break;
      case -170350748: // sports_esports
        if (name.equals("sports_esports")) {
          return "🎮";
        }
        break;
      case -110012143: // zoom_in
        if (name.equals("zoom_in")) {
          return "🔍";
        }
        break;
      // pie_chart and bar_chart return the same emoji, so a pie icon is not told apart from a bar
      // icon.
      case -1993877: // pie_chart
        if (name.equals("pie_chart")) {
          return "📊";
        }
        break;
      // Worked hash: 't' is 116 and 'v' is 118, so 116*31+118 = 3714, the label here; short names
      // like this one keep small positive hashes.
      case 3714: // tv
        if (name.equals("tv")) {
          return "📺";
        }
        break;
      // For map: 109*961 + 97*31 + 112 = 104749 + 3007 + 112 = 107868, the label on this case.
      case 107868: // map
        if (name.equals("map")) {
          return "🗺️";
        }
        break;
      // book and menu_book return different book emoji.
      case 3029737: // book
        if (name.equals("book")) {
          return "📚";
        }
        break;
      case 3045944: // cake
        if (name.equals("cake")) {
          return "🎂";
        }
        break;
      case 3052376: // chat
        if (name.equals("chat")) {
          return "💬";
        }
        break;
      case 3059181: // code
        if (name.equals("code")) {
          return "💻";
        }
        break;
      case 3108362: // edit
        if (name.equals("edit")) {
          return "✏️";
        }
        break;
      case 3135069: // face
        if (name.equals("face")) {
          return "😊";
        }
        break;
      case 3145580: // flag
        if (name.equals("flag")) {
          return "🏁";
        }
        break;
      case 3208415: // home
        if (name.equals("home")) {
          return "🏠";
        }
        break;
      case 3387378: // note
        if (name.equals("note")) {
          return "📝";
        }
        break;
      case 3437364: // pets
        if (name.equals("pets")) {
          return "🐾";
        }
        break;
      case 3446812: // pool
        if (name.equals("pool")) {
          return "🏊";
        }
        break;
      case 3526536: // send
        if (name.equals("send")) {
          return "📤";
        }
        break;
      // star has its own case but returns the same string as the default, so a caller cannot tell
      // a known star from an unknown name.
      case 3540562: // star
        if (name.equals("star")) {
          return "⭐";
        }
        break;
      case 3545755: // sync
        if (name.equals("sync")) {
          return "🔄";
        }
        break;
      case 3649301: // wifi
        if (name.equals("wifi")) {
          return "📶";
        }
        break;
      // work and work_outline map to the same briefcase.
      case 3655441: // work
        if (name.equals("work")) {
          return "💼";
        }
        break;
      case 9094657: // sports_mma
        if (name.equals("sports_mma")) {
          return "🥊";
        }
        break;
      case 89753069: // local_florist
        if (name.equals("local_florist")) {
          return "🌸";
        }
        break;
      case 92895825: // alarm
        if (name.equals("alarm")) {
          return "⏰";
        }
        break;
      case 94017338: // brush
        if (name.equals("brush")) {
          return "🖌️";
        }
        break;
      case 94094958: // build
        if (name.equals("build")) {
          return "🔧";
        }
        break;
      // cloud, cloud_upload and cloud_download each get a different emoji, since only exact names
      // match and no prefix or suffix is stripped.
      case 94756405: // cloud
        if (name.equals("cloud")) {
          return "☁️";
        }
        break;
      case 96619420: // email
        if (name.equals("email")) {
          return "📧";
        }
        break;
      // event and calendar_today return the same calendar emoji.
      case 96891546: // event
        if (name.equals("event")) {
          return "📅";
        }
        break;
      case 98129027: // gavel
        if (name.equals("gavel")) {
          return "⚖️";
        }
        break;
      case 98629247: // group
        if (name.equals("group")) {
          return "👥";
        }
        break;
      case 104087344: // movie
        if (name.equals("movie")) {
          return "🎬";
        }
        break;
      case 110364485: // timer
        if (name.equals("timer")) {
          return "⏱️";
        }
        break;
      case 110621192: // train
        if (name.equals("train")) {
          return "🚂";
        }
        break;
      // watch, timer and hourglass_empty each keep their own emoji, distinct from the clock shared
      // by schedule and alarm.
      case 112903375: // watch
        if (name.equals("watch")) {
          return "⌚";
        }
        break;
      case 379096000: // beach_access
        if (name.equals("beach_access")) {
          return "🏖️";
        }
        break;
      case 430675558: // hourglass_empty
        if (name.equals("hourglass_empty")) {
          return "⏳";
        }
        break;
      case 514048054: // luggage
        if (name.equals("luggage")) {
          return "🧳";
        }
        break;
      case 529766953: // sports_soccer
        if (name.equals("sports_soccer")) {
          return "⚽";
        }
        break;
      case 549499291: // sports_tennis
        if (name.equals("sports_tennis")) {
          return "🎾";
        }
        break;
      case 566773586: // cloud_download
        if (name.equals("cloud_download")) {
          return "📥";
        }
        break;
      case 588809209: // volunteer_activism
        if (name.equals("volunteer_activism")) {
          return "🤝";
        }
        break;
      case 686099231: // lightbulb
        if (name.equals("lightbulb")) {
          return "💡";
        }
        break;
      case 728504064: // calendar_today
        if (name.equals("calendar_today")) {
          return "📅";
        }
        break;
      case 745863036: // trending_down
        if (name.equals("trending_down")) {
          return "📉";
        }
        break;
      // directions_bus and directions_car differ only in their last three chars, so their hashes
      // differ by (99-98)*961 + (97-117)*31 + (114-115) = 961 - 620 - 1 = 340, the gap between
      // these two labels.
      case 780471445: // directions_bus
        if (name.equals("directions_bus")) {
          return "🚌";
        }
        break;
      case 780471785: // directions_car
        if (name.equals("directions_car")) {
          return "🚗";
        }
        break;
      case 780486816: // directions_run
        if (name.equals("directions_run")) {
          return "🏃";
        }
        break;
      case 783013140: // work_outline
        if (name.equals("work_outline")) {
          return "💼";
        }
        break;
      case 846616227: // wb_sunny
        if (name.equals("wb_sunny")) {
          return "☀️";
        }
        break;
      case 884596962: // zoom_out
        if (name.equals("zoom_out")) {
          return "🔎";
        }
        break;
      case 949122880: // security
        if (name.equals("security")) {
          return "🔒";
        }
        break;
      case 969168570: // fastfood
        if (name.equals("fastfood")) {
          return "🍔";
        }
        break;
      case 1050790300: // favorite
        if (name.equals("favorite")) {
          return "❤️";
        }
        break;
      case 1052832078: // translate
        if (name.equals("translate")) {
          return "🌍";
        }
        break;
      case 1054944908: // fitness_center
        if (name.equals("fitness_center")) {
          return "💪";
        }
        break;
      case 1190291054: // travel_explore
        if (name.equals("travel_explore")) {
          return "🌍";
        }
        break;
      case 1266235024: // recycling
        if (name.equals("recycling")) {
          return "♻️";
        }
        break;
      case 1289441370: // color_lens
        if (name.equals("color_lens")) {
          return "🎨";
        }
        break;
      case 1303199217: // local_cafe
        if (name.equals("local_cafe")) {
          return "☕";
        }
        break;
      // photo_camera returns a different camera emoji from camera_alt.
      case 1342670290: // photo_camera
        if (name.equals("photo_camera")) {
          return "📹";
        }
        break;
      case 1352939818: // family_restroom
        if (name.equals("family_restroom")) {
          return "🚻";
        }
        break;
      case 1354633300: // child_care
        if (name.equals("child_care")) {
          return "👶";
        }
        break;
      case 1422597298: // bar_chart
        if (name.equals("bar_chart")) {
          return "📊";
        }
        break;
      case 1427818632: // download
        if (name.equals("download")) {
          return "💾";
        }
        break;
      case 1430647483: // landscape
        if (name.equals("landscape")) {
          return "🏔️";
        }
        break;
      // settings and engineering return the same gear emoji.
      case 1434631203: // settings
        if (name.equals("settings")) {
          return "⚙️";
        }
        break;
      case 1566927268: // thumb_up
        if (name.equals("thumb_up")) {
          return "👍";
        }
        break;
      case 1706610451: // engineering
        if (name.equals("engineering")) {
          return "⚙️";
        }
        break;
      case 1745903300: // local_drink
        if (name.equals("local_drink")) {
          return "🥤";
        }
        break;
      case 1779079514: // format_list_bulleted
        if (name.equals("format_list_bulleted")) {
          return "📋";
        }
        break;
      case 1802020229: // sports_basketball
        if (name.equals("sports_basketball")) {
          return "🏀";
        }
        break;
      case 1872948409: // savings
        if (name.equals("savings")) {
          return "💰";
        }
        break;
      case 1918081636: // science
        if (name.equals("science")) {
          return "🔬";
        }
        break;
      case 1934787518: // whatshot
        if (name.equals("whatshot")) {
          return "🔥";
        }
        break;
      case 1941332754: // visibility
        if (name.equals("visibility")) {
          return "👁️";
        }
        break;
      case 1960950039: // water_drop
        if (name.equals("water_drop")) {
          return "💧";
        }
        break;
      case 2092349259: // cloud_upload
        if (name.equals("cloud_upload")) {
          return "📤";
        }
        break;
      // Labels run in ascending order up to this largest one, which is only for reading, because
      // case order does not affect which case matches.
      case 2092525919: // bug_report
        if (name.equals("bug_report")) {
          return "🐛";
        }
        break;
      // Hashes with no label end up here and, like a failed equals test, leave the switch to reach
      // the final return.
      default:
        break;
    }

    // Returned for every name without both a matching label and a matching equals test.
    return "⭐";
  }
}
