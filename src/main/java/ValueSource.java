/**
 * Contract for an int source: nextValue reads using a BattleEngine, peekValue needs no engine.
 */
public interface ValueSource
{
	void rewind();

	void release();

	int nextValue(final BattleEngine engine);

	int peekValue();
}
