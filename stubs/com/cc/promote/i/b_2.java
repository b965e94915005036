// Stand-in for the promotion SDK's splash ad listener, which can't be had here.
package com.cc.promote.i;

import com.cc.promote.b_2.a_2;

public interface b_2 {
    /** The ad loaded. */
    void a(a_2 ad);

    /** The ad was shown. */
    void b(a_2 ad);

    /** No ad came. */
    void c(a_2 ad);

    /** The ad was closed. */
    void d(a_2 ad);
}
