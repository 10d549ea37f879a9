package com.velvoza.letxgo;

public final class R {
  public static final class Dimens {
    public static int dimenA = 2131165300;
    public static int dimenB = 2131165301;
    public static int dimenC = 2131165302;
    public static int dimenD = 2131165304;
    public static int dimenE = 2131165305;
  }

  public static final class Drawables {
    public static int drawableId = 2131623938;
  }

  public static final class Layouts {
    public static int layoutId = 2131558400;
  }

  public static final class Strings {
    public static int stringIdA = 2131755174;
    public static int stringIdB = 2131755175;
  }
}
