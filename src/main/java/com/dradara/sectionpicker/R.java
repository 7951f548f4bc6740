package com.dradara.sectionpicker;

public final class R {
  private R() {}

  public static final class attr {
    private attr() {}

    public static final int chosenColor = 0x7f04007b;

    public static final int chosenSize = 0x7f04007c;

    public static final int chosenStyle = 0x7f04007d;

    public static final int indicatorEnabled = 0x7f04010a;

    public static final int textColor = 0x7f04020b;

    public static final int textSize = 0x7f040211;

    public static final int textStyle = 0x7f040213;
  }

  public static final class id {
    private id() {}

    public static final int bold = 0x7f090049;

    public static final int italic = 0x7f09010d;

    public static final int normal = 0x7f0901bc;
  }

  public static final class string {
    private string() {}

    public static final int app_name = 0x7f0e001b;
  }

  public static final class styleable {
    private styleable() {}

    public static final int[] SectionPicker = { 0x7f04007b, 0x7f04007c, 0x7f04007d, 0x7f04010a, 0x7f04020b, 0x7f040211, 0x7f040213 };

    public static final int SectionPicker_chosenColor = 0;

    public static final int SectionPicker_chosenSize = 1;

    public static final int SectionPicker_chosenStyle = 2;

    public static final int SectionPicker_indicatorEnabled = 3;

    public static final int SectionPicker_textColor = 4;

    public static final int SectionPicker_textSize = 5;

    public static final int SectionPicker_textStyle = 6;
  }
}
