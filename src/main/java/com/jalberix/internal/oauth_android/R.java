package com.jalberix.internal.oauth_android;

public final class R {
  public static final class xml {
    public static final int authenticator = 0x7f060000;
  }
  public static final class string {
    public static final int app_name = 0x7f0800ff;
    public static final int error_open_page = 0x7f0800d2;
    public static final int continue_ = 0x7f0800f0;
    /**  Message about invalid server address  */
    public static final int invalid_server_address = 0x7f080076;
    public static final int notification_error_ssl_cert_invalid = 0x7f0800f1;
    public static final int retry = 0x7f0800a3;
    /**  Server address  */
    public static final int enter_server_address = 0x7f080060;
    /**  Invalid user name or password  */
    public static final int invalid_user_name_or_password = 0x7f080077;
    public static final int label = 0x7f08011b;
    public static final int wialon_account_type = 0x7f080136;
  }
  public static final class layout {
    public static final int activity_authenticator = 0x7f03001b;
  }
  public static final class id {
    public static final int progress = 0x7f0f008d;
    public static final int server_url = 0x7f0f008f;
    public static final int server_url_container = 0x7f0f008e;
  }
  public static final class drawable {
    public static final int ic_normal = 0x7f0200e1;
    public static final int ic_small = 0x7f0200ea;
    public static final int oauth = 0x7f020111;
  }
}
