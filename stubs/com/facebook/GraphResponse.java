// Stand-in for Facebook's Android SDK: the answer of a Graph request, whose object the callback is given.
package com.facebook;

/**
 * Carries nothing in this stub, unlike the SDK's response, which holds the reply and any error.
 */
public class GraphResponse
{
}
