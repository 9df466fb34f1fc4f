package com.selsavel.voltenetwork;

public final class R {
  private R() {}

  public static final class xml {
    private xml() {}

    public static final int backup_rules = 2131492864;

    public static final int data_extraction_rules = 2131492865;
  }

  public static final class drawable {
    private drawable() {}

    public static final int ic_tile_network = 2130968582;

    public static final int ic_tile_radio = 2130968583;
  }

  public static final class mipmap {
    private mipmap() {}

    public static final int ic_launcher = 2131230720;

    public static final int ic_launcher_round = 2131230721;
  }

  public static final class style {
    private style() {}

    public static final int Theme_VoLTENetworkManager = 2131361802;
  }
}
