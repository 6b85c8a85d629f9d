// Stand-in for AppCenter's com.microsoft.appcenter.channel.AbstractChannelListener (minified l3.a):
// d = onPreparingLog, doing nothing unless overridden.
package l3;

public abstract class a_2 implements b_2.b_3 {

    @Override
    public void d(t3.d_2 log, String groupName) {
    }
}
