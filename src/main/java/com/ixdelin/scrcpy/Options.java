package com.ixdelin.scrcpy;

/**
 * The server's options, parsed from key=value arguments.
 */
public class Options {
    private boolean tunnelForward;
    private boolean control;
    private boolean sendDummyByte;
    private boolean sendDeviceMeta;
    private String codecOptions;

    public static Options parse(String... args) {
        Options options = new Options();
        for (String arg : args) {
            int equalIndex = arg.indexOf('=');
            if (equalIndex == -1) {
                throw new IllegalArgumentException("Invalid key=value pair: \"" + arg + "\"");
            }
            String key = arg.substring(0, equalIndex);
            String value = arg.substring(equalIndex + 1);
            switch (key) {
                case "tunnel_forward":
                    options.tunnelForward = parseBoolean(key, value);
                    break;
                case "control":
                    options.control = parseBoolean(key, value);
                    break;
                case "send_dummy_byte":
                    options.sendDummyByte = parseBoolean(key, value);
                    break;
                case "send_device_meta":
                    options.sendDeviceMeta = parseBoolean(key, value);
                    break;
                case "codec_options":
                    options.codecOptions = value;
                    break;
                default:
                    throw new IllegalArgumentException("Unknown server option: " + key);
            }
        }
        return options;
    }

    private static boolean parseBoolean(String key, String value) {
        if (!"true".equals(value) && !"false".equals(value)) {
            throw new IllegalArgumentException("Invalid boolean value for " + key + ": \"" + value + "\"");
        }
        return Boolean.parseBoolean(value);
    }

    public String getCodecOptions() {
        return codecOptions;
    }

    public boolean isTunnelForward() {
        return tunnelForward;
    }

    public boolean getControl() {
        return control;
    }

    public boolean getSendDummyByte() {
        return sendDummyByte;
    }

    public boolean getSendDeviceMeta() {
        return sendDeviceMeta;
    }
}
