package aldavik.hi;

import org.briviro.core.BriviroActivity;

/**
 * The empty body means all behaviour is inherited from BriviroActivity.
 */
public class AppActivity extends  BriviroActivity
{
}
