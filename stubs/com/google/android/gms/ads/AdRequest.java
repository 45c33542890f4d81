// Stand-in for Google Mobile Ads' AdRequest: only holds what the app puts in it.
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {
    private final Class<?> adapterClass;
    private final Bundle networkExtras;
    private final boolean childDirected;

    private AdRequest(Builder builder) {
        this.adapterClass = builder.adapterClass;
        this.networkExtras = builder.networkExtras;
        this.childDirected = builder.childDirected;
    }

    public static class Builder {
        private Class<?> adapterClass;
        private Bundle networkExtras;
        private boolean childDirected;

        /**
         * Only the last adapter class and bundle are kept; the real builder keeps one extras
         * bundle per adapter class.
         */
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            this.adapterClass = adapterClass;
            this.networkExtras = extras;
            return this;
        }

        public Builder tagForChildDirectedTreatment(boolean childDirected) {
            this.childDirected = childDirected;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
