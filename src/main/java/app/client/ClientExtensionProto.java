/*
 * Defines a one-field protobuf message that wraps a Client, and registers that message as an
 * extension on ProtocolOptions. The first static block builds the file descriptor from serialized
 * descriptor data and the descriptors of OptionsProto and ClientProto. The second block reads that
 * descriptor to get the message descriptor and field accessor table, and to bind the extension, so
 * the two blocks must stay in this order. The builder stores the client either as a plain message
 * or, once a nested builder is requested, inside a SingleFieldBuilderV3, and one presence bit
 * records whether it was set. Parsing runs through the builder's stream mergeFrom, while writeTo,
 * getSerializedSize, equals and hashCode all check the presence bit.
 */
package app.client;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.UninitializedMessageException;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;

public final class ClientExtensionProto {
    /**
     * The extension object is created before any descriptor exists and cannot be used until the
     * second static block calls internalInit on it.
     */
    public static final GeneratedMessage.GeneratedExtension<OptionsProto.ProtocolOptions, ClientMessage> clientExtension = GeneratedMessage.newFileScopedGeneratedExtension(ClientExtensionProto.ClientMessage.class, ClientExtensionProto.ClientMessage.getDefaultInstance());
    private static Descriptors.FileDescriptor descriptor;

    static {
        // Serialized descriptor for this file; internalBuildGeneratedFileFrom parses it and
        // resolves the files it imports against the dependencies array built below.
        String[] descriptorData = {
                "\n app/client/ClientExtension.proto\022\napp." +
                "client\032\030app/client/Options.proto\032\027app/cl" +
                "ient/Client.proto\"3\n\rClientMessage\022\"\n\006cl" +
                "ient\030\001 \001(\0132\022.app.client.Client:O\n\017client" +
                "Extension\022\033.app.client.ProtocolOptions\030;" +
                " \001(\0132\031.app.client.ClientMessageB\"\n\napp.c" +
                "lientB\024ClientExtensionProto"
        };
        Descriptors.FileDescriptor[] dependencies = new Descriptors.FileDescriptor[2];
        // The counter fills slots 0 and 1 in turn, so the array length of 2 must match the number
        // of assignments.
        int i = 0;
        dependencies[i++] = OptionsProto.getDescriptor();
        dependencies[i++] = ClientProto.getDescriptor();
        descriptor = Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData, dependencies);
    }

    private static final Descriptors.Descriptor messageDescriptor;
    private static final GeneratedMessageV3.FieldAccessorTable fieldAccessorTable;

    static {
        // get(0) depends on ClientMessage being the first message type declared in the descriptor
        // data.
        messageDescriptor = getDescriptor().getMessageTypes().get(0);
        // One name per field, in field order; FieldAccessorTable uses these names to find the
        // matching accessor methods by reflection.
        String[] fieldNames = { "Client" };
        fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(messageDescriptor, fieldNames);
        // Binds the extension to the first extension the file declares, which completes the object
        // created in the field initializer.
        clientExtension.internalInit(descriptor.getExtensions().get(0));
        // The results are discarded; these calls only make sure the dependency classes have run
        // their static initialization.
        OptionsProto.getDescriptor();
        ClientProto.getDescriptor();
    }


    public static Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }


    /**
     * Message holding one optional Client; it is built only through ClientMessageBuilder or the
     * parser, which set client and bitField directly.
     */
    public static final class ClientMessage extends GeneratedMessageV3 implements MessageOrBuilder {

        /**
         * Bit 0x1 is set only by buildPartialFields, so a message built without ever setting the
         * client reports false here.
         */
        public boolean hasClient() {
            return ((this.bitField & 0x1) != 0);
        }


        /**
         * -1 means the check has not run yet, and 1 means it passed.
         */
        private byte memoizedIsInitialized = -1;

        private ClientMessage(GeneratedMessageV3.Builder<?> builder) {
            super(builder);
        }

        private ClientMessage() {
        }

        @Override
        protected Object newInstance(GeneratedMessageV3.UnusedPrivateParameter unused) {
            return new ClientMessage();
        }

        /**
         * The message has no required fields to test, so the first call stores 1 and later calls
         * return the cached answer.
         */
        @Override
        public final boolean isInitialized() {
            byte isInitialized = this.memoizedIsInitialized;
            if (isInitialized == 1)
                return true;
            if (isInitialized == 0)
                return false;
            this.memoizedIsInitialized = 1;
            return true;
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return ClientExtensionProto.messageDescriptor;
        }

        @Override
        protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
            // Accessors are filled in lazily on first use; the message and builder classes are
            // both passed so reflection can find their methods.
            return ClientExtensionProto.fieldAccessorTable.ensureFieldAccessorsInitialized(ClientExtensionProto.ClientMessage.class, ClientMessageBuilder.class);
        }

        private int bitField;


        /**
         * Mutable builder that keeps its own presence bit and the client value until buildPartial
         * copies them into a new message.
         */
        public static final class ClientMessageBuilder extends GeneratedMessageV3.Builder<ClientMessageBuilder> implements MessageOrBuilder {

            @Override
            protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
                return ClientExtensionProto.fieldAccessorTable.ensureFieldAccessorsInitialized(ClientExtensionProto.ClientMessage.class, ClientMessageBuilder.class);
            }


            @Override
            public Descriptors.Descriptor getDescriptorForType() {
                return ClientExtensionProto.messageDescriptor;
            }


            private ClientMessageBuilder() {
                maybeForceBuilderInitialization();
            }


            private ClientMessageBuilder(GeneratedMessageV3.BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }


            /**
             * When the library flag alwaysUseFieldBuilders is set, the nested field builder is
             * created at once instead of on first request.
             */
            private void maybeForceBuilderInitialization() {
                if (GeneratedMessageV3.alwaysUseFieldBuilders) {
                    getClientFieldBuilder();
                }
            }


            @Override
            public ClientMessageBuilder clear() {
                super.clear();
                this.bitField = 0;
                this.client = null;
                // The nested builder is disposed and dropped so it no longer reports changes to
                // this builder, and a later request creates a fresh one.
                SingleFieldBuilderV3<ClientProto.Client, ClientProto.Client.Builder, ClientProto.ClientOrBuilder> singleFieldBuilder = this.clientBuilder;
                if (singleFieldBuilder != null) {
                    singleFieldBuilder.dispose();
                    this.clientBuilder = null;
                }
                return this;
            }


            @Override
            public ClientMessageBuilder mergeFrom(Message other) {
                if (other instanceof ClientExtensionProto.ClientMessage)
                    return mergeFromMessage((ClientExtensionProto.ClientMessage) other);
                super.mergeFrom(other);
                return this;
            }

            /**
             * Only a client marked present on other is merged, so merging a message with no client
             * leaves this builder's client as it was.
             */
            public ClientMessageBuilder mergeFromMessage(ClientExtensionProto.ClientMessage other) {
                if (other == ClientExtensionProto.ClientMessage.getDefaultInstance())
                    return this;
                if (other.hasClient())
                    mergeClient(other.getClient());
                mergeUnknownFields(other.getUnknownFields());
                onChanged();
                return this;
            }

            @Override
            public final boolean isInitialized() {
                return true;
            }


            /**
             * The loop stops on tag 0, which marks the end of input, or when parseUnknownField
             * returns false; every other tag is kept as an unknown field. Tag 10 is (1 << 3) | 2,
             * meaning field 1 with the length-delimited wire type.
             */
            @Override
            public ClientMessageBuilder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                if (extensionRegistry == null)
                    throw new NullPointerException();
                try {
                    boolean done = false;
                    while (!done) {
                        int tag = input.readTag();
                        if (tag == 0) {
                            done = true;
                        } else if (tag == 10) {
                            // field 1, length-delimited: the client message
                            input.readMessage(getClientFieldBuilder().getBuilder(), extensionRegistry);
                            this.bitField |= 0x1;
                        } else if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                            done = true;
                        }
                    }
                } catch (InvalidProtocolBufferException invalidProtocolBufferException) {
                    // If the protobuf exception wraps an IOException, that underlying exception is
                    // rethrown instead.
                    throw invalidProtocolBufferException.unwrapIOException();
                } finally {
                    // Runs on failure as well, so a parent builder is told about fields that were
                    // merged before the error.
                    onChanged();
                }
                return this;
            }


            /**
             * Presence bit for the client; buildPartialFields copies it into the built message.
             */
            private int bitField;


            /**
             * At most one of client and clientBuilder holds the value at a time:
             * getClientFieldBuilder moves client into the nested builder and nulls this field.
             */
            private ClientProto.Client client;


            private SingleFieldBuilderV3<ClientProto.Client, ClientProto.Client.Builder, ClientProto.ClientOrBuilder> clientBuilder;


            public boolean hasClient() {
                return ((this.bitField & 0x1) != 0);
            }


            /**
             * Returns the default Client rather than null when nothing is stored.
             */
            public ClientProto.Client getClient() {
                SingleFieldBuilderV3<ClientProto.Client, ClientProto.Client.Builder, ClientProto.ClientOrBuilder> singleFieldBuilder = this.clientBuilder;
                if (singleFieldBuilder == null) {
                    return this.client == null ? ClientProto.Client.getDefaultInstance() : this.client;
                }
                return singleFieldBuilder.getMessage();
            }


            /**
             * Marks the client as present before any edit is made, so just asking for the nested
             * builder makes hasClient true.
             */
            public ClientProto.Client.Builder getClientBuilder() {
                this.bitField |= 0x1;
                onChanged();
                return getClientFieldBuilder().getBuilder();
            }


            public ClientMessageBuilder setClient(ClientProto.Client value) {
                if (this.clientBuilder == null) {
                    this.client = value;
                } else {
                    this.clientBuilder.setMessage(value);
                }
                this.bitField |= 0x1;
                onChanged();
                return this;
            }


            public ClientMessageBuilder clearClient() {
                this.bitField &= ~0x1;
                this.client = null;
                if (this.clientBuilder != null) {
                    this.clientBuilder.dispose();
                    this.clientBuilder = null;
                }
                onChanged();
                return this;
            }


            /**
             * If the client is unset, null or the default instance, value replaces it outright.
             * Otherwise getClientBuilder seeds a nested builder with the current client and merges
             * value into it field by field, which also moves storage into clientBuilder. A nested
             * builder that already exists is merged into directly.
             */
            public ClientMessageBuilder mergeClient(ClientProto.Client value) {
                SingleFieldBuilderV3<ClientProto.Client, ClientProto.Client.Builder, ClientProto.ClientOrBuilder> singleFieldBuilder = this.clientBuilder;
                if (singleFieldBuilder == null) {
                    if ((this.bitField & 0x1) != 0) {
                        if (this.client != null && this.client != ClientProto.Client.getDefaultInstance()) {
                            getClientBuilder().mergeFrom(value);
                        } else {
                            this.client = value;
                        }
                    } else {
                        this.client = value;
                    }
                } else {
                    singleFieldBuilder.mergeFrom(value);
                }
                this.bitField |= 0x1;
                onChanged();
                return this;
            }


            private SingleFieldBuilderV3<ClientProto.Client, ClientProto.Client.Builder, ClientProto.ClientOrBuilder> getClientFieldBuilder() {
                if (this.clientBuilder == null) {
                    // The nested builder starts from getClient(), which is the default instance
                    // when unset, and receives isClean() so it knows whether it must notify this
                    // builder of changes.
                    this.clientBuilder = new SingleFieldBuilderV3<ClientProto.Client, ClientProto.Client.Builder, ClientProto.ClientOrBuilder>(getClient(), getParentForChildren(), isClean());
                    this.client = null;
                }
                return this.clientBuilder;
            }


            @Override
            public ClientMessage getDefaultInstanceForType() {
                return ClientExtensionProto.ClientMessage.getDefaultInstance();
            }

            @Override
            public ClientMessage build() {
                // ClientMessage.isInitialized always returns true here, so build yields the same
                // result as buildPartial and never throws.
                ClientExtensionProto.ClientMessage clientMessage = buildPartial();
                if (!clientMessage.isInitialized())
                    throw newUninitializedMessageException(clientMessage);
                return clientMessage;
            }


            @Override
            public ClientMessage buildPartial() {
                ClientExtensionProto.ClientMessage clientMessage = new ClientExtensionProto.ClientMessage(this);

                // When no bit is set the field copy is skipped, leaving the message's client null,
                // which getClient then maps to the default instance.
                if (this.bitField != 0)
                    buildPartialFields(clientMessage);
                onBuilt();
                return clientMessage;
            }


            private void buildPartialFields(ClientExtensionProto.ClientMessage result) {
                int i = this.bitField;
                byte b = 0;
                if ((i & 0x1) != 0) {
                    SingleFieldBuilderV3<ClientProto.Client, ClientProto.Client.Builder, ClientProto.ClientOrBuilder> singleFieldBuilder = this.clientBuilder;
                    // Takes the value from whichever of the two storage slots is in use.
                    result.client = singleFieldBuilder == null ? this.client : singleFieldBuilder.build();
                    b = 1;
                }
                // b mirrors bit 0x1 only, so the message gets exactly the presence the builder had
                // for the client.
                result.bitField |= b;
            }


            /**
             * This and the overrides below only delegate to the base class while narrowing the
             * return type, so calls can be chained.
             */
            @Override
            public ClientMessageBuilder clone() {
                return super.clone();
            }


            @Override
            public ClientMessageBuilder setField(Descriptors.FieldDescriptor field, Object value) {
                return super.setField(field, value);
            }


            @Override
            public ClientMessageBuilder clearField(Descriptors.FieldDescriptor field) {
                return super.clearField(field);
            }


            @Override
            public ClientMessageBuilder clearOneof(Descriptors.OneofDescriptor oneof) {
                return super.clearOneof(oneof);
            }


            @Override
            public ClientMessageBuilder setRepeatedField(Descriptors.FieldDescriptor field, int index, Object value) {
                return super.setRepeatedField(field, index, value);
            }


            @Override
            public ClientMessageBuilder addRepeatedField(Descriptors.FieldDescriptor field, Object value) {
                return super.addRepeatedField(field, value);
            }


            @Override
            public final ClientMessageBuilder setUnknownFields(UnknownFieldSet unknownFields) {
                return super.setUnknownFields(unknownFields);
            }


            @Override
            public final ClientMessageBuilder mergeUnknownFields(UnknownFieldSet unknownFields) {
                return super.mergeUnknownFields(unknownFields);
            }
        }


        /**
         * Goes through the default instance's toBuilder, which takes the fresh-builder branch.
         */
        public static ClientMessageBuilder newBuilder() {
            return defaultInstance.toBuilder();
        }


        @Override
        public ClientMessageBuilder newBuilderForType() {
            return newBuilder();
        }


        @Override
        protected ClientMessageBuilder newBuilderForType(GeneratedMessageV3.BuilderParent parent) {
            return new ClientMessageBuilder(parent);
        }


        @Override
        public ClientMessageBuilder toBuilder() {
            // A non-default message is copied into a new builder through mergeFromMessage, so the
            // builder's presence bit matches this message's.
            return (this == defaultInstance) ? new ClientMessageBuilder() : (new ClientMessageBuilder()).mergeFromMessage(this);
        }

        private ClientProto.Client client;

        public ClientProto.Client getClient() {
            return this.client == null ? ClientProto.Client.getDefaultInstance() : this.client;
        }

        private static final ClientMessage defaultInstance = new ClientMessage();

        public static ClientMessage getDefaultInstance() {
            return defaultInstance;
        }

        @Override
        public ClientMessage getDefaultInstanceForType() {
            return defaultInstance;
        }

        @Override
        public void writeTo(CodedOutputStream output) throws IOException {
            // Only the presence bit decides whether field 1 is written, so an explicitly set but
            // empty client is still written as a zero-length field.
            if ((this.bitField & 0x1) != 0)
                output.writeMessage(1, getClient());
            getUnknownFields().writeTo(output);
        }

        @Override
        public int getSerializedSize() {
            // -1 marks a size that has not been computed yet. For example, a client that
            // serializes to 5 bytes gives computeMessageSize of 1 tag byte, plus 1 length byte,
            // plus 5, for a total of 7, before any unknown fields are added.
            int size = this.memoizedSize;
            if (size != -1)
                return size;
            size = 0;
            if ((this.bitField & 0x1) != 0)
                size = 0 + CodedOutputStream.computeMessageSize(1, getClient());

            size += getUnknownFields().getSerializedSize();
            this.memoizedSize = size;
            return size;
        }

        @Deprecated
        public static final Parser<ClientMessage> parser = new AbstractParser<ClientMessage>() {
            @Override
            public ClientExtensionProto.ClientMessage parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                ClientExtensionProto.ClientMessage.ClientMessageBuilder clientMessageBuilder = ClientExtensionProto.ClientMessage.newBuilder();
                try {
                    clientMessageBuilder.mergeFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException invalidProtocolBufferException) {
                    throw invalidProtocolBufferException.setUnfinishedMessage(clientMessageBuilder.buildPartial());
                } catch (UninitializedMessageException uninitializedMessageException) {
                    throw uninitializedMessageException.asInvalidProtocolBufferException().setUnfinishedMessage(clientMessageBuilder.buildPartial());
                } catch (IOException iOException) {
                    throw (new InvalidProtocolBufferException(iOException)).setUnfinishedMessage(clientMessageBuilder.buildPartial());
                }
                return clientMessageBuilder.buildPartial();
            }
        };

        @Override
        public Parser<ClientMessage> getParserForType() {
            return parser;
        }


        @Override
        public boolean equals(Object obj) {
            if (obj == this)
                return true;
            // Objects that are not ClientMessage are left to the base class comparison.
            if (!(obj instanceof ClientMessage))
                return super.equals(obj);
            ClientMessage other = (ClientMessage) obj;
            if (hasClient() != other.hasClient())
                return false;
            // Presence has already matched at this point, so clients are compared only when both
            // are present, and unknown fields must also be equal.
            return ((hasClient() && !getClient().equals(other.getClient())) || !getUnknownFields().equals(other.getUnknownFields())) ? false : true;
        }


        @Override
        public int hashCode() {
            // 0 means no hash has been cached yet, so a hash that comes out as 0 is recomputed on
            // every call.
            int hash = this.memoizedHashCode;
            if (hash != 0)
                return hash;
            hash = 779 + getDescriptor().hashCode();
            if (hasClient())
                hash = (hash * 37 + 1) * 53 + getClient().hashCode();
            this.memoizedHashCode = hash = hash * 29 + getUnknownFields().hashCode();
            return hash;
        }

    }
}
