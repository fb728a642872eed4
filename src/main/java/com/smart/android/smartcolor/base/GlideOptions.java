package com.smart.android.smartcolor.base;

import com.bumptech.glide.request.RequestOptions;

/**
 * The request options type that GlideRequests keeps, as Glide's generated API names it.
 */
public final class GlideOptions extends RequestOptions {
}
