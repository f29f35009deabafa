package unnamed;

// A class, not an interface: MicroEmulator's class rewriting turns the calls to the static
// init methods below into class method references, and an interface then fails to initialize.
public abstract class Messages {
  /**
   * Three lines, shown in this order.
   */
  public static final String[] connectionLines = new String[]{
      "本アプリは、ご利用の際に通信が", "必要になります。", "通信を行う設定にしてご利用ください。"
  };

  /**
   * Holds the three strings the method returns, in return order.
   */
  public static final String[] connectionErrorLines = initConnectionErrorInfoLabel();

  public static final String[] exitMessages = new String[]{
      "エラーが発生しました", "アプリを終了致します"
  };

  static String[] initConnectionErrorInfoLabel() {
    String line0 = "通信が続行できない為";
    String line1 = "アプリを終了致します";
    String line2 = "電波状態が悪いか、サーバー障害に";
    String line3 = "より、通信エラーが発生いたしました。";
    String line4 = "通信リトライをしますか？";
    return new String[]{
        line2, line3, line4
    };
  }

  /**
   * initLabels runs once, when the class is initialized.
   */
  static final boolean ready = initLabels();

  static boolean initLabels() {
    String line = "サーバーメンテナンス中です。";
    line = "時間が正しく設定されていません。";
    line = "このアプリはネットワー";
    line = "ク通信を行います。";
    line = "よろしいですか";
    line = "このアプリは定期的に";
    line = "ネットワーク通信を行い";
    line = "ます。よろしいですか？";
    line = "位置情報を通知します。";
    line = "よろしいですか？";
    line = "このアプリは位置情報を";
    line = "定期的に通知します。";
    line = "よろしいですか？";
    line = "このアプリはアドレス帳の";
    line = "情報への読込み／書込みを";
    line = "行います。";
    line = "よろしいですか？";
    line = "このアプリはデータフォルダ";
    line = "内のファイル読込み／書込みを";
    line = "行います。";
    line = "よろしいですか？";
    return true;
  }
}
