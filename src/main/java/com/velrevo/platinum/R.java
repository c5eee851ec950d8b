package com.velrevo.platinum;

public final class R {

    public static final class layout {
        public static final int main = 2131427389;
    }

    public static final class string {
        public static final int app_name = 2131623982;
        public static final int hello = 2131624086;
    }
}
