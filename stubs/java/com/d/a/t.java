// Stand-in for the image loader known to the app only by its short name com.d.a.t, handing the work
// on to Picasso 2.5.2. Written from the app's callers:
// t.a(context).a(url).a(placeholderRes).a(w, h).b().d().a(imageView), or .c() for .b().d().
package com.d.a;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class t {

    private final Picasso picasso;

    private t(Picasso picasso) {
        this.picasso = picasso;
    }

    public static t a(Context context) {
        return new t(Picasso.with(context));
    }

    public Creator a(String url) {
        return new Creator(picasso.load(url));
    }

    public static class Creator {
        private final RequestCreator request;

        private Creator(RequestCreator request) {
            this.request = request;
        }

        /** Placeholder drawable shown until the image arrives. */
        public Creator a(int placeholderRes) {
            request.placeholder(placeholderRes);
            return this;
        }

        /** Resize to width and height. */
        public Creator a(int width, int height) {
            request.resize(width, height);
            return this;
        }

        /** Center crop. */
        public Creator b() {
            request.centerCrop();
            return this;
        }

        /** Center inside. */
        public Creator c() {
            request.centerInside();
            return this;
        }

        /** Only scale down. */
        public Creator d() {
            request.onlyScaleDown();
            return this;
        }

        public void a(ImageView imageView) {
            request.into(imageView);
        }
    }
}
