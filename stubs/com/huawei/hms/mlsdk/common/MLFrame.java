/*
 * Stand-in for the HMS ML kit, which no registry serves: a camera frame (NV21) and its layout.
 */
package com.huawei.hms.mlsdk.common;

public class MLFrame {
    public final byte[] data;
    public final Property property;

    private MLFrame(byte[] data, Property property) {
        this.data = data;
        this.property = property;
    }

    public static MLFrame fromByteArray(byte[] data, Property property) {
        return new MLFrame(data, property);
    }

    public static class Property {
        public final int formatType;
        public final int width;
        public final int height;
        /** Quarter turns clockwise that make the frame upright. */
        public final int quadrant;

        private Property(int formatType, int width, int height, int quadrant) {
            this.formatType = formatType;
            this.width = width;
            this.height = height;
            this.quadrant = quadrant;
        }

        public static class Creator {
            private int formatType;
            private int width;
            private int height;
            private int quadrant;

            public Creator setFormatType(int formatType) {
                this.formatType = formatType;
                return this;
            }

            public Creator setWidth(int width) {
                this.width = width;
                return this;
            }

            public Creator setHeight(int height) {
                this.height = height;
                return this;
            }

            public Creator setQuadrant(int quadrant) {
                this.quadrant = quadrant;
                return this;
            }

            public Property create() {
                return new Property(formatType, width, height, quadrant);
            }
        }
    }
}
