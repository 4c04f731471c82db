package naja.buffer;

/**
 * Stack on ObjectList: the top is the last element. An empty stack gives null from pop and peek.
 */
public class ObjectCache
extends ObjectList
{

public Object push(Object o)
{
super.add(o);
return o;
}

public final ObjectCache reset()
{
super.clear();
return this;
}

public Object pop()
{
int size = this.size();
if (size == 0) { return null; }
Object o = this.peek();
this.removeAt(size-1);
return o;
}

public Object peek()
{
int size  = this.size();
if (size == 0) return null;
return this.get(size-1);
}

public boolean empty()
{
return (this.size() == 0);
}

/**
 *	Returns the 1-based position where an object is on this Stack.
 *	The topmost item on the Stack is considered to be at position 1.
 */
public int search(Object o)
{
// lastIndexOf finds the match nearest the top. With size 5 and index 4 the result is 1.
int index = this.lastIndexOf(o);
if (index >= 0)	{ return this.size() - index; }
else	{ return -1; 		}
}

public ObjectCache(int i) { super(i); }

public ObjectCache(int i, int i1) { super(i,i1); }

}
// Ende von ObjectCache
