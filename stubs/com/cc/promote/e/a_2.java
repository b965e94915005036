// Stand-in for the promotion SDK's native ad listener, which can't be had here.
package com.cc.promote.e;

public interface a_2 {
    /** An ad was put into the container. */
    void a();

    /** No ad came. */
    void b();
}
