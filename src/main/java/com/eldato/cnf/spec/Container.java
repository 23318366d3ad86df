/*
 * Holds an ordered list of child components and resizes a whole subtree. The constructor links
 * every child passed in back to this container, and resize walks this container and all
 * descendants breadth-first, calling resizeSelf on each one.
 */
package com.eldato.cnf.spec;

import com.eldato.cnf.util.Vector;

import java.util.ArrayList;

public abstract class Container extends Component {

    public final Vector<Component> children;

    /* --- Constructor(s) --- */

    public Container(String name, Edges edges, Binding binding, Layout layout, Color layerColor) {
        this(name, edges, binding, layout, layerColor, Vector.<Component>empty());
    }

    public Container(String name, Edges edges, Binding binding, Layout layout, Color layerColor, Vector<Component> children) {
        super(name, edges, binding, layout, layerColor);
        this.children = children;
        // Each child is registered with this container through setParent, so the vector passed in
        // is adopted rather than copied.
        for(Component child : children) {
            child.setParent(this);
        }
    }

    /* --- Public --- */

    public final Component lastChild() {
        return children.last();
    }

    @Override
    public void resize() {
        // The initial capacity of 256 only presizes the backing array; larger trees make the list
        // grow.
        ArrayList<Component> queue = new ArrayList<Component>(256);
        queue.add(this);
        resizeQueue(queue);
    }

    /* --- Private --- */

    // Breadth-first walk over this container and all its descendants
    private void resizeQueue(ArrayList<Component> queue) {
        while (queue.size() > 0) {
            // Taking from the front makes the walk breadth-first: a parent calls resizeSelf before
            // any child does, and siblings go in vector order.
            Component head = queue.remove(0);
            if (head instanceof  Container) {
                Container parent = (Container)head;
                for (Component child : parent.children) {
                    queue.add(child);
                }
            }
            // Nested containers only get resizeSelf here, not resize, because their children are
            // already queued.
            head.resizeSelf();
        }
    }
}
