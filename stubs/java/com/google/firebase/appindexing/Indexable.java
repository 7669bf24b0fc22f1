// Stand-in for Firebase App Indexing's index entry, which no registry here serves: an entry of a
// type that keeps what its builder was given. Only the members the app calls.
package com.google.firebase.appindexing;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class Indexable {

    /**
     * Public fields let tests read an entry back; Firebase's Indexable exposes no such getters.
     */
    public final String type;
    public final String name;
    public final String image;
    public final String url;
    public final String description;
    /** The values given with put, by key: a String[] or an Indexable[]. */
    public final Map<String, Object[]> properties;

    private Indexable(Builder builder) {
        type = builder.type;
        name = builder.name;
        image = builder.image;
        url = builder.url;
        description = builder.description;
        properties = new HashMap<>(builder.properties);
    }

    public static class Builder {

        private final String type;
        private String name;
        private String image;
        private String url;
        private String description;
        private final Map<String, Object[]> properties = new HashMap<>();

        public Builder(String type) {
            this.type = type;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setImage(String image) {
            this.image = image;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder put(String key, String... values) {
            properties.put(key, Arrays.copyOf(values, values.length));
            return this;
        }

        public Builder put(String key, Indexable... values) {
            properties.put(key, Arrays.copyOf(values, values.length));
            return this;
        }

        public Indexable build() {
            return new Indexable(this);
        }
    }
}
