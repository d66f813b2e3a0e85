// Stand-in for the Google AdMob SDK's AdRequest: ad services are not in this project.
package com.google.ads;

public class AdRequest {
}
