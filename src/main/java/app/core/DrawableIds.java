/*
 * Gathers integer constants that other code reads in place of raw numbers. The three lettered
 * series near the top are literal values. Java copies literal compile-time constants into every
 * class that reads them, so changing one means rebuilding those readers, and nothing ties these
 * values to the generated R class. The rest of the class aliases fields of com.obvelia.bible.R.id,
 * so those values follow the resources each time the app is compiled.
 */
package app.core;

import com.obvelia.bible.R;

public final class DrawableIds
{
  /**
   * The upper-case series A to Z rises with the letter but skips numbers. For example, resIdA is
   * 2131230909 and resIdB is 2131230912, so no entry can be computed by adding one to its
   * neighbour.
   */
  public static final int resIdA = 2131230909;
  public static final int resIdB = 2131230912;
  public static final int resIdC = 2131230914;
  public static final int resIdD = 2131230915;
  public static final int resIdE = 2131230920;
  public static final int resIdF = 2131230921;
  public static final int resIdG = 2131230937;
  public static final int resIdH = 2131230943;
  public static final int resIdI = 2131230944;
  public static final int resIdJ = 2131230945;
  public static final int resIdK = 2131230946;
  public static final int resIdL = 2131230947;
  public static final int resIdM = 2131230948;
  public static final int resIdN = 2131230949;
  public static final int resIdO = 2131230950;
  public static final int resIdP = 2131230955;
  public static final int resIdQ = 2131230962;
  public static final int resIdR = 2131230963;
  public static final int resIdS = 2131230970;
  public static final int resIdT = 2131230982;
  public static final int resIdU = 2131230983;
  public static final int resIdV = 2131230984;
  public static final int resIdW = 2131230985;
  public static final int resIdX = 2131231041;
  public static final int resIdY = 2131231049;
  public static final int resIdZ = 2131231050;

  /**
   * The A0 to Z0 series also rises with the letter and starts above resIdZ (2131231123 against
   * 2131231050), so the two upper-case series do not overlap.
   */
  public static final int resIdA0 = 2131231123;
  public static final int resIdB0 = 2131231137;
  public static final int resIdC0 = 2131231138;
  public static final int resIdD0 = 2131231139;
  public static final int resIdE0 = 2131231140;
  public static final int resIdF0 = 2131231144;
  public static final int resIdG0 = 2131231145;
  public static final int resIdH0 = 2131231147;
  public static final int resIdI0 = 2131231148;
  public static final int resIdJ0 = 2131231149;
  public static final int resIdK0 = 2131231150;
  public static final int resIdL0 = 2131231152;
  public static final int resIdM0 = 2131231154;
  public static final int resIdN0 = 2131231155;
  public static final int resIdO0 = 2131231157;
  public static final int resIdP0 = 2131231158;
  public static final int resIdQ0 = 2131231161;
  public static final int resIdR0 = 2131231162;
  public static final int resIdS0 = 2131231185;
  public static final int resIdT0 = 2131231187;
  public static final int resIdU0 = 2131231188;
  public static final int resIdV0 = 2131231206;
  public static final int resIdW0 = 2131231207;
  public static final int resIdX0 = 2131231233;
  public static final int resIdY0 = 2131231241;
  public static final int resIdZ0 = 2131231242;

  /**
   * In the lower-case series, letters A to V each have three members (plain, 0 and 1), while W to
   * Z have only plain and 0. That gives 22 triples and 4 pairs. A name such as resIdLowerW1 does
   * not exist here and would need its own literal.
   */
  public static final int resIdLowerA = 2131230725;
  public static final int resIdLowerA0 = 2131231059;
  /**
   * Every value with the 1 suffix lies above resIdZ0. resIdLowerA1 is 2131231243, one more than
   * resIdZ0's 2131231242.
   */
  public static final int resIdLowerA1 = 2131231243;
  public static final int resIdLowerB = 2131230728;
  public static final int resIdLowerB0 = 2131231074;
  public static final int resIdLowerB1 = 2131231245;
  public static final int resIdLowerC = 2131230729;
  public static final int resIdLowerC0 = 2131231075;
  public static final int resIdLowerC1 = 2131231246;
  public static final int resIdLowerD = 2131230732;
  public static final int resIdLowerD0 = 2131231076;
  public static final int resIdLowerD1 = 2131231247;
  public static final int resIdLowerE = 2131230733;
  public static final int resIdLowerE0 = 2131231077;
  public static final int resIdLowerE1 = 2131231248;
  public static final int resIdLowerF = 2131230734;
  public static final int resIdLowerF0 = 2131231078;
  public static final int resIdLowerF1 = 2131231249;
  public static final int resIdLowerG = 2131230735;
  public static final int resIdLowerG0 = 2131231079;
  public static final int resIdLowerG1 = 2131231250;
  public static final int resIdLowerH = 2131230746;
  public static final int resIdLowerH0 = 2131231080;
  public static final int resIdLowerH1 = 2131231251;
  public static final int resIdLowerI = 2131230747;
  public static final int resIdLowerI0 = 2131231081;
  public static final int resIdLowerI1 = 2131231252;
  public static final int resIdLowerJ = 2131230801;
  public static final int resIdLowerJ0 = 2131231082;
  public static final int resIdLowerJ1 = 2131231253;
  public static final int resIdLowerK = 2131230802;
  public static final int resIdLowerK0 = 2131231083;
  public static final int resIdLowerK1 = 2131231254;
  public static final int resIdLowerL = 2131230805;
  public static final int resIdLowerL0 = 2131231084;
  public static final int resIdLowerL1 = 2131231255;
  public static final int resIdLowerM = 2131230806;
  public static final int resIdLowerM0 = 2131231085;
  public static final int resIdLowerM1 = 2131231256;
  public static final int resIdLowerN = 2131230822;
  public static final int resIdLowerN0 = 2131231086;
  public static final int resIdLowerN1 = 2131231257;
  public static final int resIdLowerO = 2131230823;
  public static final int resIdLowerO0 = 2131231087;
  public static final int resIdLowerO1 = 2131231258;
  public static final int resIdLowerP = 2131230829;
  public static final int resIdLowerP0 = 2131231088;
  public static final int resIdLowerP1 = 2131231263;
  public static final int resIdLowerQ = 2131230833;
  public static final int resIdLowerQ0 = 2131231089;
  public static final int resIdLowerQ1 = 2131231264;
  public static final int resIdLowerR = 2131230834;
  public static final int resIdLowerR0 = 2131231090;
  public static final int resIdLowerR1 = 2131231265;
  public static final int resIdLowerS = 2131230842;
  public static final int resIdLowerS0 = 2131231093;
  public static final int resIdLowerS1 = 2131231267;
  public static final int resIdLowerT = 2131230843;
  public static final int resIdLowerT0 = 2131231094;
  public static final int resIdLowerT1 = 2131231268;
  public static final int resIdLowerU = 2131230864;
  public static final int resIdLowerU0 = 2131231098;
  public static final int resIdLowerU1 = 2131231269;
  public static final int resIdLowerV = 2131230872;
  public static final int resIdLowerV0 = 2131231101;
  public static final int resIdLowerV1 = 2131231270;
  public static final int resIdLowerW = 2131230877;
  public static final int resIdLowerW0 = 2131231102;
  public static final int resIdLowerX = 2131230891;
  public static final int resIdLowerX0 = 2131231103;
  public static final int resIdLowerY = 2131230892;
  public static final int resIdLowerY0 = 2131231117;
  public static final int resIdLowerZ = 2131230893;
  public static final int resIdLowerZ0 = 2131231120;

  // view ids of the info dialog
  public static final int infoTitle = com.obvelia.bible.R.id.infoTitle;
  /**
   * Each alias has the same name as the R.id field it reads. It compiles only while that id exists
   * in the resources, so removing an id from a layout breaks the build at this line.
   */
  public static final int infoMessage = com.obvelia.bible.R.id.infoMessage;
  public static final int infoLink = com.obvelia.bible.R.id.infoLink;
  public static final int infoOkButton = com.obvelia.bible.R.id.infoOkButton;
  public static final int rowTitle = com.obvelia.bible.R.id.rowTitle;
  public static final int rowButtonGrid = com.obvelia.bible.R.id.rowButtonGrid;
  public static final int book_title = com.obvelia.bible.R.id.book_title;
  public static final int book_download = com.obvelia.bible.R.id.book_download;
  public static final int chapter_grid = com.obvelia.bible.R.id.chapter_grid;
  public static final int gridButton = com.obvelia.bible.R.id.gridButton;
  public static final int bookSpinner = com.obvelia.bible.R.id.bookSpinner;
  public static final int primaryValueText = com.obvelia.bible.R.id.primaryValueText;
  public static final int primaryCheckBox = com.obvelia.bible.R.id.primaryCheckBox;
  public static final int primaryRing = com.obvelia.bible.R.id.primaryRing;
  public static final int secondaryValueText = com.obvelia.bible.R.id.secondaryValueText;
  public static final int secondaryCheckBox = com.obvelia.bible.R.id.secondaryCheckBox;
  public static final int secondaryRing = com.obvelia.bible.R.id.secondaryRing;
  // view ids
  public static final int aboutText = R.id.aboutText;
  /**
   * R is the imported com.obvelia.bible.R, so these short references read the same class as the
   * fully qualified ones around them.
   */
  public static final int errorSource = R.id.errorSource;
  public static final int errorMessage = R.id.errorMessage;
  public static final int downloadStatus = com.obvelia.bible.R.id.downloadStatus;
  public static final int downloadProgress = com.obvelia.bible.R.id.downloadProgress;
  public static final int useMusicBox = com.obvelia.bible.R.id.useMusicBox;
  /**
   * onlyWifiBox and onlyWiFiBox further down differ only in the case of one letter. Java treats
   * them as two separate fields that read two separate R.id entries, so using the wrong one
   * targets a different view id.
   */
  public static final int onlyWifiBox = com.obvelia.bible.R.id.onlyWifiBox;
  public static final int downloadsCancelRow = com.obvelia.bible.R.id.downloadsCancelRow;
  public static final int downloadsOptions = com.obvelia.bible.R.id.downloadsOptions;
  // view ids of the history and settings screens
  public static final int historyToolbar = com.obvelia.bible.R.id.historyToolbar;
  public static final int historyList = com.obvelia.bible.R.id.historyList;
  public static final int historyTextContainer = com.obvelia.bible.R.id.historyTextContainer;
  public static final int historyIcon = com.obvelia.bible.R.id.historyIcon;
  public static final int historyTitle = com.obvelia.bible.R.id.historyTitle;
  public static final int historyProgress = com.obvelia.bible.R.id.historyProgress;
  public static final int historyPlay = com.obvelia.bible.R.id.historyPlay;
  public static final int historyExpand = com.obvelia.bible.R.id.historyExpand;
  public static final int settingsToolbar = com.obvelia.bible.R.id.settingsToolbar;
  public static final int nightModeBox = com.obvelia.bible.R.id.nightModeBox;
  public static final int scrollTextBox = com.obvelia.bible.R.id.scrollTextBox;
  public static final int scrollAppBarBox = com.obvelia.bible.R.id.scrollAppBarBox;
  public static final int sortBooksBox = com.obvelia.bible.R.id.sortBooksBox;
  public static final int manPlayBox = com.obvelia.bible.R.id.manPlayBox;
  public static final int showRingsBox = com.obvelia.bible.R.id.showRingsBox;
  public static final int shuffleChapsBox = com.obvelia.bible.R.id.shuffleChapsBox;
  public static final int skipIntroBox = com.obvelia.bible.R.id.skipIntroBox;
  public static final int exceptFirstBox = com.obvelia.bible.R.id.exceptFirstBox;
  public static final int showRedBox = com.obvelia.bible.R.id.showRedBox;
  public static final int useFontSizeBox = com.obvelia.bible.R.id.useFontSizeBox;
  public static final int onlyWiFiBox = com.obvelia.bible.R.id.onlyWiFiBox;
  public static final int useFileCapBox = com.obvelia.bible.R.id.useFileCapBox;
  public static final int sleepBox = com.obvelia.bible.R.id.sleepBox;
  public static final int useAuxIndexBox = com.obvelia.bible.R.id.useAuxIndexBox;
  public static final int fileCapEdit = com.obvelia.bible.R.id.fileCapEdit;
  public static final int sleepTimeEdit = com.obvelia.bible.R.id.sleepTimeEdit;
  public static final int auxIndexEdit = com.obvelia.bible.R.id.auxIndexEdit;
  public static final int auxIndexGroup = com.obvelia.bible.R.id.auxIndexGroup;
  public static final int fontSizeSpinner = com.obvelia.bible.R.id.fontSizeSpinner;
  // view ids of the book picker
  public static final int title = com.obvelia.bible.R.id.title;
  /**
   * title and grid are their own R.id entries, separate from book_title, rowTitle, chapter_grid
   * and rowButtonGrid above.
   */
  public static final int grid = com.obvelia.bible.R.id.grid;
  // view ids of the string debugger
  public static final int debugWidthSource = R.id.debugWidthSource;
  public static final int debugWidthTarget = R.id.debugWidthTarget;
  public static final int debugStringSpinner = R.id.debugStringSpinner;
  public static final int debugEnglishText = R.id.debugEnglishText;
  public static final int debugLocalText = R.id.debugLocalText;
}
