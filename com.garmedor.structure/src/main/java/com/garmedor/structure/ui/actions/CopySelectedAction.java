/*
 * Provides a push-button action that copies or moves the selected items of a structure comparison
 * from one role to another. Each instance is fixed at construction as copy or move and as slot 0
 * or 1, which set its id and bundle name. setRoles later picks the source and destination roles
 * and, from them, the text, tooltip and icons. update enables the action only when both roles are
 * set, the shared copy rule allows the pair and the view input has no snapshot; runWithEvent then
 * hands the roles to the delta model's copy.
 */
package com.garmedor.structure.ui.actions;

import com.garmedor.Capability;
import com.garmedor.Relation;
import com.garmedor.interfaces.IReplaceable;
import com.garmedor.resources.IResource;
import com.garmedor.script.Role;
import com.garmedor.structure.StructMsg;
import com.garmedor.structure.ui.StructDeltaView;
import com.garmedor.ui.DeltaView;
import com.garmedor.ui.actions.CopyAction;
import com.garmedor.ui.actions.CopyMenuAction;

import java.util.LinkedHashSet;
import java.util.ResourceBundle;
import java.util.Set;

import org.eclipse.jface.action.IAction;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Event;

public class CopySelectedAction
    extends StructAction
{
    /**
     * Source and destination roles stay null until setRoles is called, and update keeps the action
     * disabled until then.
     */
    private Role dst;
    private final boolean move;
    private Role src;

    /**
     * Any index other than 0 maps to the slot-1 id, so move true with index 2 gives the
     * moveSelected1 id.
     */
    private static String constructActionId( boolean move, int index )
    {
        String actionId;
        if( move )
        {
            actionId = index == 0 ? "com.garmedor.structure.moveSelected0" : "com.garmedor.structure.moveSelected1";
        }
        else
        {
            actionId = index == 0 ? "com.garmedor.structure.copySelected0" : "com.garmedor.structure.copySelected1";
        }

        return actionId;
    }

    public static String constructActionLabel( Role src, Role dst, boolean move, boolean threeWay )
    {
        return NLS.bind( move ? StructMsg.MoveSelectedAction_label : StructMsg.CopySelectedAction_label, src.getDisplayName( threeWay ), dst.getDisplayName( threeWay ) );
    }

    /**
     * For move true and index 1 this yields "MoveSelected1Action.", which the constructor passes
     * on as the action's name.
     */
    private static String constructActionName( boolean move, int index )
    {
        String name = (move ? "Move" : "Copy") + "Selected" + index + "Action.";
        return name;
    }

    /**
     * Picks the slot-0 or slot-1 icon key from the role pair and the view's three-way state. In
     * two-way mode a REF source gives slot 0 and any other source gives slot 1. In three-way mode
     * REF to ONE gives slot 1, REF to another role gives slot 0, a ONE source gives slot 0 and any
     * other source gives slot 1.
     */
    private String constructImageKey( Role src, Role dst, boolean move, boolean enabled )
    {
        String prefix = move ? "Move" : "Copy";
        String key0Enabled = prefix + "Selected0Action.icon";
        String key0Disabled = prefix + "Selected0Action.disabledIcon";
        String key1Enabled = prefix + "Selected1Action.icon";
        String key1Disabled = prefix + "Selected1Action.disabledIcon";

        boolean threeWay = structView().isThreeWay();

        if( src == Role.REF )
        {
            if( threeWay && dst == Role.ONE )
            {
                return enabled ? key1Enabled : key1Disabled;
            }
            else
            {
                return enabled ? key0Enabled : key0Disabled;
            }
        }
        else if( src == Role.ONE )
        {
            if( threeWay )
            {
                return enabled ? key0Enabled : key0Disabled;
            }
            else
            {
                return enabled ? key1Enabled : key1Disabled;
            }
        }
        else
        {
            return enabled ? key1Enabled : key1Disabled;
        }
    }

    /**
     * Keeps every role of the two- or three-way relation except src, in the order Relation.roles
     * returns them; a null src fails at once.
     */
    public static Set<Role> getPossibleDestinations( Role src, DeltaView dView )
    {
        if( src == null )
        {
            throw new NullPointerException( "src" );
        }

        Set<Role> dsts = new LinkedHashSet<>();
        Set<Role> roles = Relation.roles( dView.isThreeWay() );
        for( Role dst : roles )
        {
            if( dst == src )
                continue;

            dsts.add( dst );
        }

        return dsts;
    }

    public static boolean isValidResource( Object element )
    {
        return element instanceof IResource;
    }

    public CopySelectedAction( StructDeltaView sdView, ResourceBundle bundle, int index, boolean move )
    {
        super( sdView, bundle, constructActionName( move, index ), IAction.AS_PUSH_BUTTON, Capability.FOLDER_FILE_OPS );
        this.move = move;

        setId( constructActionId( move, index ) );
    }

    private String constructImageKey( boolean enabled )
    {
        return constructImageKey( src, dst, move, enabled );
    }

    @Override
    public void runWithEvent( Event event )
    {
        // The anonymous IReplaceable does not decide about replacing here; each time the copy
        // asks, it defers to CopyMenuAction.shouldConfirmReplace with the triggering event.
        structView().deltaModel().copy( src, dst, move, new IReplaceable()
        {
            @Override
            public boolean shouldConfirm()
            {
                return CopyMenuAction.shouldConfirmReplace( event );
            }
        } );
    }

    public void setRoles( Role src, Role dst )
    {
        this.src = src;
        this.dst = dst;

        boolean threeWay = structView().isThreeWay();

        // Label, tooltip and both icons all derive from the roles. When the action is unlicensed,
        // the getTextSuffix suffix is added to the text, and the tooltip repeats that same text.
        String text = constructActionLabel( src, dst, move, threeWay );
        String suffix = getTextSuffix();
        text = isLicensed() ? text : text + suffix;
        setText( text );

        setToolTipText( text );

        ResourceBundle bundle = StructMsg.constructedKeyBundle();

        String imageKey = getString( bundle, constructImageKey( true ), null );
        setImageDescriptor( imageKey );
        imageKey = getString( bundle, constructImageKey( false ), null );
        setDisabledImageDescriptor( imageKey );
    }

    @Override
    public void update()
    {
        boolean enabled = src != null && dst != null && CopyAction.shouldEnable( structView().deltaModel(), move, src, dst );

        if( enabled )
        {
            // The snapshot check runs only after the roles and the copy rule already allow the
            // action.
            enabled = !structView().getInput().hasSnapshot();
        }

        setEnabled( enabled );
    }
}
