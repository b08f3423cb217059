// Stand-in for the Flutter embedding, the host that runs this app; not Flutter's own code.
// Values pass as Java objects, so the codec only names itself.
package io.flutter.plugin.common;

public final class StandardMethodCodec {
    public static final StandardMethodCodec INSTANCE = new StandardMethodCodec();

    private StandardMethodCodec() {}
}
