// Stand-in for the ad manager, which can't be had here: only its status is kept.
final class AMan {

    static int status;
}
